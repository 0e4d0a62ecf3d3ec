/*
 * Base for configuration records. It keeps easy-mode settings (default module, group and domain
 * names) as grant parameters, so one record's choices feed the next. Its pre hooks refuse changes
 * to system-module records unless ADMIN_SYSTEM is set, and refuse links to records of dependent
 * modules. Its post hooks remember the module, call the subclass hook partialClearCache through
 * clearCache, and may emit an XML patch. preSearch narrows UI searches to the modules in
 * MODULE_FILTER and saves the original spec in _MFSPEC_ so postSearch can restore it.
 */
package com.lanvono.objects.System;

import com.lanvono.util.Message;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ScriptedObjectDB;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.integration.ObjectXML;

import java.util.ArrayList;
import java.util.List;

/**
 * Business object ConfigurationObject
 */
public abstract class ConfigurationObject extends ScriptedObjectDB {
	private static final long serialVersionUID = 1L;

	protected void setEasyMode(boolean easyMode) { this.getGrant().setFlagParameter(SystemParameters.EASYMODE, easyMode); }
	protected boolean isEasyMode() { return this.getGrant().getFlagParameter(SystemParameters.EASYMODE); }
	protected void setEasyModeClearCache(boolean easyModeClearCache) { this.getGrant().setEasyModeClearCache(easyModeClearCache); }
	protected boolean isEasyModeClearCache() { return this.getGrant().isEasyModeClearCache(); }
	private String clearCache(boolean deleted) {
		// Cache clearing is skipped for git and IO endpoints and for batch instances; otherwise it
		// runs only with easy-mode clear cache on, or for User and Responsability records.
		if (!this.getGrant().isGitEndpoint() && !this.getGrant().isIOEndpoint() && !this.isBatchInstance() && (this.isEasyModeClearCache() || "User".equals(this.getName()) || "Responsability".equals(this.getName()))) {
			return this.partialClearCache(deleted);
		}
		return null;
	}
	/**
	 * Subclasses reset their own caches here; the post hooks show a non-empty result as an error.
	 */
	protected String partialClearCache(boolean deleted) {
		return null;
	}

	protected void setDefaultModule(String module) {
		this.getGrant().setParameter(SystemParameters.EASYMODE_DEFAULTMODULENAME,module);
	}
	protected String getDefaultModule() {
		return this.getGrant().getParameter(SystemParameters.EASYMODE_DEFAULTMODULENAME,"");
	}

	protected String getDefaultModuleId() {
		return Module.getModuleId(this.getDefaultModule(),true);
	}
	private void defaultDefaultModule() {
		ObjectField mdlId = this.getField("row_module_id");
		// Only an empty, required module field is filled, and only when a default module name is
		// set; the display input is set too so the form shows the name.
		if(mdlId.isEmpty() && mdlId.isRequired()) {
			String defaultModuleName = this.getDefaultModule();
			if(!Tool.isEmpty(defaultModuleName)) {
				String defaultModuleId = this.getDefaultModuleId();

				mdlId.setValue(defaultModuleId);
				this.getInput("row_module_id.mdl_name").setValue(defaultModuleName);
			}
		}
	}
	protected void setDefaultGroup(String group) {
		this.getGrant().setParameter(SystemParameters.EASYMODE_DEFAULTGROUPNAME,group);
	}
	protected String getDefaultGroup() {
		return this.getGrant().getParameter(SystemParameters.EASYMODE_DEFAULTGROUPNAME,"");
	}

	protected String getDefaultGroupId() {
		return Group.getGroupId(this.getDefaultGroup());
	}
	protected void setDefaultDomain(String domain) {
		this.getGrant().setParameter(SystemParameters.EASYMODE_DEFAULTDOMAINNAME,domain);				
	}
	protected String getDefaultDomain() {
		return this.getGrant().getParameter(SystemParameters.EASYMODE_DEFAULTDOMAINNAME,"");		
	}
	protected String getDefaultDomainId() {
		return Domain.getDomainId(this.getDefaultDomain());
	}

	protected int getDefaultDomainNextOrder() {
		// Orders live in 50000 to 59999: a maximum of 50120 gives 50130, and an empty result gives
		// 50010.
		String order = this.getGrant().simpleQuery("select max(map_order) from m_map where map_order >= 50000 and map_order < 60000");
		if("".equals(order)) order = "50000";
		return Integer.parseInt(order)+10;
	}

	protected boolean isProtected(String[] row) {
		ObjectField mdl = this.getField("mdl_name",false);
		if (mdl == null)
			return false;
		// With a row, the listed module name is checked; otherwise both old and new values count,
		// so moving a record into or out of a system module is blocked alike.
		boolean system = row!=null ? Module.isSystem(row[this.getFieldIndex("mdl_name")]) : Module.isSystem(mdl.getOldValue()) || Module.isSystem(mdl.getValue());
		if (system)
			return !this.getGrant().getFlagParameter("ADMIN_SYSTEM");
		return false;
	}

	private static boolean isRowId(String id) {
		return id != null && id.matches("\\d+");
	}

	private String checkModuleDependency(boolean delete) {
		// Skipped while a module is being deleted, or when the record has no module name.
		if (this.getGrant().getFlagParameter("_DELETE_MODULE_"))
			return null;
		String module = this.getFieldValue("row_module_id.mdl_name");
		if (Tool.isEmpty(module))
			return null;
		if (delete) {
			List<String> err = new ArrayList<>();
			// Deletion is checked by Module.deleteObject, and its first error is returned.
			Module.deleteObject(this, true, null, null, err);
			if (!err.isEmpty())
				return err.get(0);
		} else {
			for (ObjectField fk : this.getFields()) {
				String childModule = null;
				if (!fk.isEmpty()) {
					if (fk.getType() == ObjectField.TYPE_OBJECT) {
						// An object-type value such as "Obj:42" is split into an object name and a
						// row id. The table of that object is looked up and, if it is core, the
						// module of the record it points to is read.
						String[] val = fk.getValue().split(":");
						// isRowId lets only digits into the SQL built below.
						if (val != null && val.length == 2 && isRowId(val[1])) {
							String table = this.getGrant().simpleQuery("select obj_dbtable from m_object where obj_name='" + Tool.toSQL(val[0]) + "'");
							if (Module.isCore(table))
								childModule = this.getGrant().simpleQuery("select m.mdl_name from m_module m, " + table + " t where m.row_id=t.row_module_id and t.row_id=" + val[1]);
						}
					} else if (fk.isForeignKey() && Module.isCore(fk.getRefTable()) && isRowId(fk.getValue())) {
						childModule = this.getGrant().simpleQuery("select m.mdl_name from m_module m, " + fk.getRefTable() + " t where m.row_id=t.row_module_id and t.row_id=" + fk.getValue());
					}
				}
				// A non-null answer from isModuleChild refuses the save with ERR_MODULE_CHILD and
				// the referenced module name.
				if (childModule != null && CoreCache.getInstance().isModuleChild(module, childModule) != null)
					return "ERR_MODULE_CHILD:" + childModule;
			}
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////////////
	// OVERRIDDEN METHODS
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void postSelect(String row_id, boolean copy) {
		super.postSelect(row_id, copy);
		// A new record gets the default module as soon as it is selected.
		if (this.isNew())
			this.defaultDefaultModule();
	}

	@Override
	public List<String> preValidate() {
		// Filled before the base validation so that its required check sees the module.
		this.defaultDefaultModule();
		return super.preValidate();
	}

	@Override
	public void preSearch() {
		super.preSearch();
		//Ne pas appliquer les filtres si l'utilisateur est l'utilisateur système pour ne pas impacter du code
		if(User.isSystemUser(this.getGrant().getLogin()))
			this.setSearchSpec(this.getDefaultSearchSpec());
		else if("UserSysParam".equals(this.getName())){
			return;
		}else if (!isUIInstance())
			return;
		String spec=this.getSearchSpec();
		// The spec before module filtering is saved; postSearch puts it back so that filters don't
		// pile up over repeated searches.
		this.setParameter("_MFSPEC_",spec);
		String list=this.getGrant().getParameter(SystemParameters.MODULE_FILTER,SystemParameters.MODULE_FILTER_ALL);
		if(SystemParameters.MODULE_FILTER_ALL.equalsIgnoreCase(list)) {
			this.setSearchSpec(spec);
		} else {
			if(this.getField("row_module_id.mdl_name",false)!=null) {
				// A filter "a,b" becomes "'a','b'". A spec of "1=1" is dropped, giving
				// t_row_module_id.mdl_name in ('a','b'); otherwise "(spec) and " precedes it.
				list="'"+Tool.toSQL(list).replace(",", "','")+"'";
				this.setSearchSpec((("1=1".equals(spec))?"":"("+spec+") and ")+"t_row_module_id.mdl_name in ("+list+")");
			}
		}
	}
	
	@Override
	public List<String[]> postSearch(List<String[]> v) {
		String spec=this.getParameter("_MFSPEC_");
		if(!Tool.isEmpty(spec))
			this.setSearchSpec(spec);
		this.removeParameter("_MFSPEC_");
		return super.postSearch(v);
	}

	@Override
	public String preCreate() {
		// Each pre hook checks protection first, then module dependency, then the base hook.
		if (this.isProtected(null))
			return "ERR_MODULE";
		String err = this.checkModuleDependency(false);
		if (err != null)
			return err;
		return super.preCreate();
	}

	@Override
	public String preUpdate() {
		if (this.isProtected(null))
			return "ERR_MODULE";
		String err = this.checkModuleDependency(false);
		if (err != null)
			return err;
		return super.preUpdate();
	}

	@Override
	public String preDelete() {
		if (this.isProtected(null))
			return "ERR_MODULE";
		String err = this.checkModuleDependency(true);
		if (err != null)
			return err;
		return super.preDelete();
	}

	@Override
	public boolean isUpdateEnable(String[] row) {
		return !this.isProtected(row) && super.isUpdateEnable(row);
	}

	@Override
	public boolean isDeleteEnable(String[] row) {
		return !this.isProtected(row) && super.isDeleteEnable(row);
	}

	private String patchXML(String action) {
		String mode = this.getGrant().getParameter(SystemParameters.EASYMODE_PATCHES);
		// Patches are off when the mode is empty or "no". Inserts and deletes always yield one;
		// updates yield one only when something changed.
		if (!Tool.isEmpty(mode) && !"no".equalsIgnoreCase(mode)) {
			if (ObjectXML.ACTION_INSERT.equals(action) || ObjectXML.ACTION_DELETE.equals(action) || this.hasChanged(false)) {
				ObjectXML xml = new ObjectXML(this, action, false, true, false, false);
				// In "gadget" mode the XML is stored in UNDOREDO_PATCH and nothing is returned;
				// other modes return it escaped in a pre block.
				if (!"gadget".equalsIgnoreCase(mode))
					return "<br/><pre>" + Tool.toHTML(xml.toString()) + "</pre>";
				this.setParameter(SystemParameters.UNDOREDO_PATCH, xml);
			}
		}
		return null;
	}

	@Override
	public String postCreate() {
		super.postCreate();

		// Translation and list value records leave the default module unchanged.
		if (!this.getName().startsWith("Translate") && !this.getName().startsWith("ListOfValue") && !this.getName().startsWith("FieldListValue")) {
			String module = this.getFieldValue("mdl_name");
			// A record made by code names its module by id alone: its joined name is still empty here
			String id = this.hasField("row_module_id") ? this.getFieldValue("row_module_id") : null;
			if (Tool.isEmpty(module) && !Tool.isEmpty(id))
				module = this.getGrant().simpleQuery("select mdl_name from m_module where row_id=?", List.of(new ObjectField(ObjectField.TYPE_STRING, id)));
			// The created record's module becomes the default for the next ones.
			this.setDefaultModule(module);
		}

		String err = this.clearCache(false);
		// A cache error is returned instead of any patch.
		if (!Tool.isEmpty(err))
			return Message.formatSimpleError(err);

		String xml = this.patchXML(ObjectXML.ACTION_INSERT);
		return xml == null ? null : Message.formatEvent("XML_PATCH", xml, Message.INFO, null);
	}

	@Override
	public String postUpdate() {
		super.postUpdate();

		String err = this.clearCache(false);
		if (!Tool.isEmpty(err))
			return Message.formatSimpleError(err);

		String xml = this.patchXML(ObjectXML.ACTION_UPDATE);
		return xml == null ? null : Message.formatEvent("XML_PATCH", xml, Message.INFO, null);
	}

	@Override
	public String postDelete() {
		super.postDelete();

		String err = this.clearCache(true);
		if (!Tool.isEmpty(err))
			return Message.formatSimpleError(err);
		
		String xml = this.patchXML(ObjectXML.ACTION_DELETE);
		return xml == null ? null : Message.formatEvent("XML_PATCH", xml, Message.INFO, null);
	}
		
	public String precheckExpression(String expr) { return this.precheckExpression(expr, null); }
	
	public String precheckExpression(ObjectField exprField) { return this.precheckExpression(exprField.getValue(), exprField.getInput()); }
	
	/**
	 * An empty expression passes; a ScriptException becomes a warning tied to the given field
	 * input.
	 */
	private String precheckExpression(String expr, String field) {
		if(!Tool.isEmpty(expr)){
			try {
				this.checkExpression(expr);
			} catch(ScriptException e) {
				return Message.formatWarning("ERR_EXPRESSION", e.getMessage(), field);
			}
		}
		return null;
	}
	
	public String getModuleVersion() {
		String id = this.getModuleId();
		// An empty string when the record has no module id.
		return Tool.isEmpty(id) ? "" : Module.getVersionFromId(id);
	}
}
