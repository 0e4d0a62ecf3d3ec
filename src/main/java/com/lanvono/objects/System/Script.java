/*
 * Manages shared script records: it normalises the hooks code name, compiles and reloads the
 * script, and runs SQL from an attached file. It can also generate a starter source file. After a
 * successful compile, partialClearCache swaps the script in the grant's shared scripts. It then
 * reads m_script_usage to reset the cache of each object, disposition or process that uses the
 * script. applySQL splits the file into statements and runs each through execSQL, collecting every
 * result into one message.
 */
package com.lanvono.objects.System;

import com.lanvono.bpm.Processus;
import com.lanvono.util.AppLog;
import com.lanvono.util.Disposition;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectField;
import com.lanvono.util.SharedScript;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.tools.JavaTool;
import com.lanvono.util.tools.SystemTool;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Script
 */
public class Script extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	public static String getScriptId(String scr_code) {
		if(Tool.isEmpty(scr_code)) return null;
		// Looks up the row id by code with the system admin grant; an empty code returns null
		// without querying.
		return com.lanvono.util.Grant.getSystemAdmin().simpleQuery("select row_id from m_script where scr_code = '" + Tool.toSQL(scr_code) + "'");
	}

	@Override
	public String preSave() {
		ObjectField field = getField("scr_code");
		// Any case variant of the hooks code is stored as exactly "GrantHooks", the same spelling
		// editCode uses for the generated class name.
		if(field.getValue().equalsIgnoreCase("GrantHooks"))
			field.setValue("GrantHooks");
		return super.preSave();
	}

	/**
	 * Recompile and reload the shared code, then clear the related caches
	 * @return OK or error message as info or error message
	 */
	public String clearCache() {
		String result = partialClearCache(false);
		return Tool.isEmpty(result) ? Message.formatSimpleInfo("OK") : Message.formatSimpleError(result);
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		String code = getFieldValue("scr_code");
		// An empty result from the compile means success; on failure no cache is touched and the
		// error text is returned.
		String result = JavaTool.compileAndLoadClass(this, true);
		if (Tool.isEmpty(result)) {
			AppLog.info(this.getClass(), "partialClearCache", "Partial clear cache for shared code " + code, null);
			CoreCache core = CoreCache.getInstance();
			core.loadSharedScripts(code);
			// A deleted script is removed from the grant, otherwise the freshly loaded instance
			// from the core cache is added.
			if(deleted)
				getGrant().removeSharedScript(code);
			else
				getGrant().addSharedScript(core.getSharedScript(getRowId()));
			for(String[] usageScripts : getGrant().query("select scu_object from m_script_usage where scu_script_id = " + getRowId())) {
				// Each usage is stored as "Kind:id"; the kind picks which cache to reset and the
				// id is turned into a name for it. Adapter usages are matched but need no reset.
				String[] object = usageScripts[0].split(":");
				if("ObjectInternal".equals(object[0]) || "ObjectExternal".equals(object[0])) {
					String objectName = ObjectInternal.getObjectName(object[1]);
					AppLog.info(this.getClass(), "partialClearCache", "Partial clear cache for object " + objectName, null);
					SystemTool.resetCacheObject(objectName,null);
				} else if("Disposition".equals(object[0])) {
					String dispName = Disposition.getDispositionName(object[1]);
					AppLog.info(this.getClass(), "partialClearCache", "Partial clear cache for disposition " + dispName, null);
					SystemTool.resetCacheDisp(getGrant(), dispName);
				} else if("BPMProcess".equals(object[0])) {
					String processName = Processus.getProcessName(object[1]);
					AppLog.info(this.getClass(), "partialClearCache", "Partial clear cache for process " + processName, null);
					SystemTool.resetCacheProcess(getGrant(), processName);
				} else if("Adapter".equals(object[0])) {
					// Nothing to do for adapters
				}
			}
		}
		// An empty result is returned as null so callers see null on success.
		return Tool.isEmpty(result) ? null : result;
	}

	@Override
	public boolean isActionEnable(String[] data, String action) {
		// Applying SQL needs an attached file and a script of the SQL type; editing is refused
		// only for the LIB type. Null row data falls through to the parent's rule.
		if (data!=null && "ScriptApplySQL".equals(action)) {
			String file = data[getFieldIndex("scr_file")];
			String type = data[getFieldIndex("scr_type")];
			return !Tool.isEmpty(file) && SharedScript.TYPE_SQL.equals(type);
		} else if (data!=null && "scriptEdit".equals(action)) {
			String type = data[getFieldIndex("scr_type")];
			return !SharedScript.TYPE_LIB.equals(type);
		} else {
			return super.isActionEnable(data, action);
		}
	}

	/**
	 * Apply SQL code stored in the SQL file attached to this script object instance
	 * @return Action result
	 */
	public String applySQL() {
		boolean success = false, error = false;
		String display = "";
		String id = getFieldValue("scr_file");
		DocumentDB doc = DocumentDB.getDocument(id, getGrant());
		if (doc == null) return null;
		try {
			byte[] sql = doc.getBytes(true);
			if (sql == null) return null;
			String str = Tool.toString(sql);
			String query = "";
			// Each line is echoed as written into the output. It is then trimmed and its "--"
			// comment cut off, and a line that starts with "--" is skipped. Lines are joined with
			// spaces until the text ends with ";". For example "select 1 -- x" then "from dual;"
			// gives "select 1 from dual".
			String[] ary = str.split("\\s*\\n"); // Split to remove carriage return
			for (int i=0; ary!=null && i<ary.length; i++) {
				String line = ary[i];
				display+=line+"\n";
				line = ary[i].replaceAll("^\\s*","").replaceAll("\\s*$","");
				int c = line.indexOf("--");
				if (c!=0) {
					if (c>0) line = line.substring(0, c).replaceAll("\\s*$","");
					query+=" "+line;
					if (query.endsWith(";")) {
						query = query.replaceAll(";$","");
						// Suppress /* ... */ comments
						int a = query.indexOf("/*"); int b = query.indexOf("*/", a);
						while (a>=0 && b>a) {
							String s1 = (a>0 ? query.substring(0, a) : "").trim();
							String s2 = (b+2<query.length() ? query.substring(b+2) : "").trim();
							query = s1+ " "+s2;
							a = query.indexOf("/*"); b = query.indexOf("*/", a);
						}
						try {
							// Each statement runs on its own, so a failure is written into the
							// output and the next statement still runs.
							display+= execSQL(query.trim())+"\n\n";
							success=true;
						} catch (Exception ex) {
							display+=ex.getMessage()+"\n\n";
							error=true;
						}
						// The buffer is reset only after a statement has run; text after the last
						// ";" is never executed.
						query = "";
					}
				}
			}
		} catch (Exception e) {
			return Message.formatError("RESULT", e.getMessage(), null);
		}
		display = "<pre>" + display + "</pre>";
		// Only failures gives an error, a mix gives a warning, and all successes or no statements
		// gives info.
		if(!success && error)
			return Message.formatError("RESULT", display, null);
		else if(success && error)
			return Message.formatWarning("RESULT", display, null);
		else
			return Message.formatInfo("RESULT", display, null);
	}

	private String execSQL(String query) throws Exception {
		String display = "";
		int succ_update = 0;
		List<String[]> succ_query = null;
		try {
			// A statement starting with "select", in any case, is run as a query and its rows are
			// listed tab-separated; anything else is run as an update and its count shown. An
			// SQLException is rethrown with an "Error: " prefix.
			if (query.toLowerCase().startsWith("select")) {
				succ_query = getGrant().query(null, query, null, 0);
				display+= "Success = " + succ_query.size()+" row(s)\n";
				for (String[] ary : succ_query) {
					for (int j = 0; j < ary.length; j++) {
						display+= ary[j] + "\t";
					}
					display+="\n";
				}
				display+= succ_query.size()>10?".../...":"";
			} else {
				succ_update = getGrant().update(null, query, null, true);
				display+= "Success = " + succ_update;
			}
		} catch (SQLException e) {
			throw new Exception("Error: " + e.getMessage());
		}
		return display;
	}

	@Override
	public String getMappedFilePath(ObjectField field) {
		// A Java source file maps under "src/" by its source path; any other attached file maps to
		// the object name and script code with a ".js" extension.
		if ("scr_file".equals(field.getName()) && !field.isEmpty()) {
			if (JavaTool.isJavaSource(field.getDocument(getGrant()))) {
				return "src/" + JavaTool.getSourcePath(this);
			} else {
				return getName() + "/" + getFieldValue("scr_code") + ".js";
			}
		} else {
			return super.getMappedFilePath(field);
		}
	}

	/**
	 * Builds a skeleton file for the chosen language (JAVA or RHINO), attaches it as scr_file and
	 * saves the record. Any other language or a null map changes nothing, and null is always
	 * returned.
	 */
	public String editCode(Map<String, String> p) {
		if (p!=null) {
			DocumentDB doc = null;
			String lang = p.get("code_language");
			String code = getFieldValue("scr_code");
			boolean isHooksCode = code.equalsIgnoreCase("GrantHooks");
			if(isHooksCode)
				code = "GrantHooks";
			// The Java package comes from the module name. The hooks code extends
			// GrantHooksInterface, and any other code becomes a Serializable class named after the
			// script code.
			if ("JAVA".equals(lang)) {
				String module = getFieldValue("row_module_id.mdl_name");
				String src = "";
				src += "package com.lanvono.commons."+module+";\n";
				src += "\n";
				src += "import java.util.*;\n";
				src += "import com.lanvono.util.*;\n";
				src += "import com.lanvono.util.tools.*;\n";
				src += "\n";
				if(isHooksCode) {
					src += "/**\n";
					src += " * Grant Hooks\n";
					src += " */\n";
					src += "public class " + code + " extends GrantHooksInterface {\n";
				} else {
					src += "/**\n";
					src += " * Shared code " + code+"\n";
					src += " */\n";
					src += "public class "+code+" implements Serializable {\n";
				}
				src += "\tprivate static final long serialVersionUID = 1L;\n";
				src += "\t\n";
				src += "\t\n";
				src += "}\n";
				doc = new DocumentDB("0", code + ".java", src.getBytes(), code, "scr_file", getRowId());
			} else if ("RHINO".equals(lang)) {
				String src = "";
				src += "/**\n";
				src += " * Shared code " + code+"\n";
				src += " */\n";
				doc = new DocumentDB("0", code+".js", src.getBytes(), code, "scr_file", getRowId());
			}
			if (doc!=null) {
				getField("scr_file").setDocument(doc);
				save();
			}
		}
		return null;
	}
}
