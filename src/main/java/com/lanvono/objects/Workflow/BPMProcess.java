/*
 * Workflow process definition that hooks the configuration object lifecycle to build the records a
 * process needs. A new process that is neither a batch instance nor a copy gets per-language
 * translations, a Begin and an End activity, and in easy mode a group grant and a domain map
 * entry. For a copy, preSave and postSave bracket the save with a BPMProcessId parameter on the
 * shared BPMActivity main object, then repoint transitions onto this process's activities. Cache
 * clearing recompiles the script before resetting the process cache.
 */
package com.lanvono.objects.Workflow;

import com.lanvono.bpm.Processus;
import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.JavaTool;
import com.lanvono.util.tools.SystemTool;

import java.util.Map;

/**
 * BPMProcess business object
 */
public class BPMProcess extends ConfigurationObject {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Get process id
	 * @see com.lanvono.bpm.Processus#getProcessId(String)
	 * @param name Process name 
	 * @return Process object ID
	 */
	public static String getProcessId(String name) {
		return Processus.getProcessId(name);
	}

	@Override
	public String preSave() {
		// Only for a copy, the grant's main BPMActivity object carries the copy id as BPMProcessId
		// while this save runs; postSave removes it, so the two hooks must stay paired.
		if (isCopied()) {
			ObjectDB act = getGrant().getMainObject("BPMActivity");
			act.setParameter("BPMProcessId", this.getCopyId());
		}
		return super.preSave();
	}

	@Override
	public String postSave() {
		if (isCopied()) {
			ObjectDB act = getGrant().getMainObject("BPMActivity");
			// Clear the parameter first so the shared BPMActivity object does not keep the copy id
			// after this save.
			act.removeParameter("BPMProcessId");

			// For each transition of this process, each end is looked up among the activities of
			// the process given by getCopyId() and swapped for this process's activity with the
			// same acy_step. For example, an end with step "ORD-BEG" becomes this process's
			// "ORD-BEG" activity.
			for (String [] val : this.getGrant().query("select row_id from bpm_transition where trs_process_id="+this.getRowId())) {
				String tranId = val[0];
				String fromId = this.getGrant().simpleQuery("select a.row_id from bpm_activity a, bpm_transition t, bpm_activity b where a.acy_process_id="+this.getRowId()+" and t.trs_process_id="+this.getRowId()+" and t.row_id="+tranId+" and b.row_id=t.trs_from_id and b.acy_step=a.acy_step and b.acy_process_id="+this.getCopyId());
				String toId = this.getGrant().simpleQuery("select a.row_id from bpm_activity a, bpm_transition t, bpm_activity b where a.acy_process_id="+this.getRowId()+" and t.trs_process_id="+this.getRowId()+" and t.row_id="+tranId+" and b.row_id=t.trs_to_id and b.acy_step=a.acy_step and b.acy_process_id="+this.getCopyId());
				// Both lookups read this transition's old ends, so they must run before this
				// update rewrites them.
				this.getGrant().update("update bpm_transition set trs_from_id="+fromId+", trs_to_id="+toId+" where row_id="+tranId);
			}
		}
		return super.postSave();
	}
	
	
	@Override
	public String postCreate() {

		// A process translation is created for each language
		if(!isBatchInstance() && !this.isCopied()) {
			// One temporary object is reused for every language; resetValues with the default row
			// id clears the previous language's values before each fill.
			ObjectDB tsl = this.getGrant().getTmpObject("TranslateProcess");
			// A null language list skips the loop; each translation starts with the process name
			// as its value.
			String[] langs = this.getGrant().getLangsCodes(); //get all languages available
			for (int i = 0; langs != null && i < langs.length; i++) {
				tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				tsl.setFieldValue("tsl_typeProcess", "P");
				tsl.setFieldValue("tsl_id", this.getRowId());
				tsl.setFieldValue("pcs_name", this.getFieldValue("pcs_name"));
				tsl.setFieldValue("tsl_lang", langs[i]);
				tsl.setFieldValue("tsl_value", this.getFieldValue("pcs_name"));
				tsl.setFieldValue("row_module_id",getFieldValue("row_module_id"));
				tsl.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
				tsl.validate();
				tsl.save();
			}
			
			// The step is the short name plus a suffix, e.g. short name "ORD" gives "ORD-BEG" here
			// and "ORD-END" below.
			ObjectDB acy = this.getGrant().getTmpObject("BPMActivity");
			acy.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			acy.setFieldValue("acy_process_id", this.getRowId());
			acy.setFieldValue("pcs_name", this.getFieldValue("pcs_name"));
			acy.setFieldValue("acy_step", this.getFieldValue("pcs_short_name")+"-BEG");
			acy.setFieldValue("acy_name", "Begin");
			acy.setFieldValue("acy_type", "B");
			acy.setFieldValue("acy_reversible", "N");
			acy.setFieldValue("acy_max_duration", "");
			acy.setFieldValue("acy_duration_unit", "D");
			acy.setFieldValue("acy_user_dlg", false);
			acy.setFieldValue("row_module_id",getFieldValue("row_module_id"));
			acy.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
			acy.validate();
			acy.save();
			
			// Reset the same temporary object so no Begin value carries into the End activity.
			acy.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			acy.setFieldValue("acy_process_id", this.getRowId());
			acy.setFieldValue("pcs_name", this.getFieldValue("pcs_name"));
			acy.setFieldValue("acy_step", this.getFieldValue("pcs_short_name")+"-END");
			acy.setFieldValue("acy_name", "End");
			acy.setFieldValue("acy_type", "E");
			acy.setFieldValue("acy_reversible", "N");
			acy.setFieldValue("acy_max_duration", "");
			acy.setFieldValue("acy_duration_unit", "D");
			acy.setFieldValue("acy_user_dlg", false);
			acy.setFieldValue("row_module_id",getFieldValue("row_module_id"));
			acy.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
			acy.validate();
			acy.save();
			
			if (isEasyMode()) {
				//generate BPM Grant
				String defaultGroup = getDefaultGroup();
				// An empty default group name skips the grant.
				if (!"".equals(defaultGroup)) {
					ObjectDB grt = this.getGrant().getTmpObject("BPMGrantProcess");
					grt.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					grt.setFieldValue("gtp_group_id", getDefaultGroupId());
					grt.setFieldValue("grp_name", defaultGroup);
					grt.setFieldValue("gtp_process_id", getRowId());
					grt.setFieldValue("pcs_name", getFieldValue("pcs_name"));
					grt.setFieldValue("gtp_grant", "N;R;C");
					grt.setFieldValue("row_module_id",getFieldValue("row_module_id"));
					grt.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
					grt.validate();
					grt.save();
				}

				//generate Map
				String defaultDomain = getDefaultDomain();
				// An empty default domain skips the map entry; otherwise the process is placed at
				// that domain's next order.
				if (!"".equals(defaultDomain)) {
					ObjectDB map = this.getGrant().getTmpObject("Map");
					map.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					map.setFieldValue("map_domain_id", getDefaultDomainId());
					map.setFieldValue("obd_name", defaultDomain);
					map.setFieldValue("map_process_id", getRowId());
					map.setFieldValue("pcs_name", getFieldValue("pcs_name"));
					map.setFieldValue("map_order", getDefaultDomainNextOrder());
					map.setFieldValue("row_module_id", getFieldValue("row_module_id"));
					map.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
					map.validate();
					map.save();
				}
			}
		}

		return super.postCreate();
	}

	/**
	 * Clear cache for process
	 * @return Info message if OK, error message otherwise
	 */
	public String clearCache() {
		// An empty error from partialClearCache becomes an "OK" info message, anything else an
		// error message.
		String err = partialClearCache(false);
		return Tool.isEmpty(err) ? Message.formatSimpleInfo("OK") : Message.formatSimpleError(err);
	}
	
	@Override
	protected String partialClearCache(boolean deleted) {
		final String name = getFieldValue("pcs_name");
		// A compile error is returned at once and the process cache is left as is.
		String err = JavaTool.compileAndLoadClass(this, true);
		if (!Tool.isEmpty(err)) {
			return err;
		}
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for process " + name, null);
		SystemTool.resetCacheProcess(getGrant(), name);
        return null;
	}
	
	/**
	 * Manage all deadline Process
	 * @return null
	 */
	public String manageDeadlineProcess() {
		getGrant().getProcessInterface().manageDeadlineProcess();
		return null;
	}

	@Override
	public String getMappedFilePath(ObjectField f) {
		// A non-empty script maps to "src/" plus the Java source path when it is Java source,
		// otherwise to the object name, a slash and the process name with ".js"; other fields use
		// the parent's path.
		if ("pcs_script_id".equals(f.getName()) && !f.isEmpty()) {
			if (JavaTool.isJavaSource(f.getDocument(getGrant()))) {
				return "src/"+JavaTool.getSourcePath(this);
			} else {
				return getName()+"/"+getFieldValue("pcs_name") + ".js";
			}
		} else {
			return super.getMappedFilePath(f);
		}
	}

	/**
	 * Edit the process script code
	 * @param params Parameters
	 * @return null
	 */
	public String editCode(Map<String, String> params) {
		// Null params do nothing. "JAVA" builds a class named after the process extending
		// Processus in a package ending with the module name, "RHINO" a JavaScript header. Any
		// other language leaves doc null, so nothing is saved.
		if (params != null) {
			DocumentDB doc = null;
			String lang = params.get("code_language");
			String name = getFieldValue("pcs_name");
			
			if ("JAVA".equals(lang)) {
				String module = getFieldValue("row_module_id.mdl_name");
				String src = "package com.lanvono.workflows."+module+";\n\n" +
						"import java.util.*;\n" +
						"import com.lanvono.bpm.*;\n" +
						"import com.lanvono.util.*;\n" +
						"import com.lanvono.util.tools.*;\n\n" +
						"/**\n * Process "+name+"\n */\n" +
						"public class "+name+" extends Processus {\n" +
						"\tprivate static final long serialVersionUID = 1L;\n\t\n\t\n}\n";
				doc = new DocumentDB("0", name+".java", src.getBytes(), name, "pcs_script_id", getRowId());
			} else if ("RHINO".equals(lang)) {
				String src = "/**\n * Process "+name+"\n */\n";
				doc = new DocumentDB("0", name+".js", src.getBytes(), name, "pcs_script_id", getRowId());
			}
			
			if (doc != null) {
				// The new document replaces the script field value and the process is saved at
				// once.
				getField("pcs_script_id").setDocument(doc);
				save();
			}
		}
		return null;
	}
}
