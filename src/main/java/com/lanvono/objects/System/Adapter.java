/*
 * Configuration hooks for an adapter that is either Java code or a script, chosen by adp_type.
 * handleType runs on every init and before validation. It shows and requires the script field only
 * for non-Java types, and sets the class and script-file fields the other way. preSave then
 * empties whichever fields the chosen type does not use. Cache clearing compiles and loads the
 * adapter class, and editCode attaches a new source document for Java or Rhino.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.JavaTool;

import java.util.List;
import java.util.Map;

/**
 * Adapter
 *
 */
public class Adapter extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	public boolean isJava() { return "JAVA".equals(this.getField("adp_type").getValue()); }
	
	public boolean isAWK() { return "AWK".equals(this.getField("adp_type").getValue()); }

	/**
	 * Looks up the adapter row id by name as the system admin; an empty name returns null without
	 * querying.
	 */
	public static String getAdapterId(String name) {
		if(Tool.isEmpty(name)) return null;
		return com.lanvono.util.Grant.getSystemAdmin().simpleQuery("select row_id from m_adapter where adp_name = '" + Tool.toSQL(name) + "'");
	}

	private void handleType() {
		boolean java = this.isJava();

		ObjectField f = this.getField("adp_script");
		// The script field gets visibility 2 and is required exactly when the adapter is not Java;
		// the optional class and script-file fields get the opposite visibility.
		f.setVisibility(!java ? 2 : 0);
		f.setRequired(!java);

		f = this.getField("adp_class", false);
		if(f != null) f.setVisibility(java ? 2 : 0);

		f = this.getField("adp_script_id", false);
		if(f != null) f.setVisibility(java ? 2 : 0);
	}

	public String clearCache() {
		// A non-empty compile message is returned as an error; otherwise an OK info message is
		// returned.
		String err = partialClearCache(false);
		return Tool.isEmpty(err) ? Message.formatSimpleInfo("OK") : Message.formatSimpleError(err);
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		String name = this.getFieldValue("adp_name");
		String err = JavaTool.compileAndLoadClass(this, true);
		if(!Tool.isEmpty(err)) return err;
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for adapter " + name, getGrant());
		return null;
	}

	@Override
	public void initCreate() {
		this.handleType();
		super.initCreate();
	}

	@Override
	public void initUpdate() {
		this.handleType();
		super.initUpdate();
	}
	
	@Override
	public void initCopy() {
		this.handleType();
		super.initCopy();
	}

	@Override
	public List<String> preValidate() {
		this.handleType();
		return super.preValidate();
	}

	@Override
	public List<String> postValidate() {
		List<String> res = super.postValidate();
		if (!isBatchInstance())
			res = Message.concat(res, precheckExpression(getField("adp_script")));
		return res;
	}

	@Override
	public String preSave() {
		if(isJava()) {
			// If using Java, clear the script field
			this.getField("adp_script").setValue("");
		} else {
			// Otherwise, clear the class if any
			ObjectField f = getField("adp_class", false);
			if(f != null) f.setValue("");

			// Otherwise, clear the script file id if any
			f = getField("adp_script_id", false);
			if(f != null) f.setValue("");
		}
		return super.preSave();
	}

	@Override
	public boolean isActionEnable(String[] row, String action) {
		if ("adapterScriptEdit".equals(action))
			return this.isJava();
		else
			return super.isActionEnable(row,action);
	}

	@Override
	public String getMappedFilePath(ObjectField f) {
		// A non-empty script-file field maps to a src/ path when its document is Java source,
		// otherwise to the object name, a slash and adp_name with a .js suffix.
		if (("adp_script_id").equals(f.getName()) && !f.isEmpty()) {
			if (JavaTool.isJavaSource(f.getDocument(getGrant())))
				return "src/" + JavaTool.getSourcePath(this);
			else
				return getName() + "/" + getFieldValue("adp_name") + ".js";
		}
		else
			return super.getMappedFilePath(f);
	}

	public String editCode(Map<String,String> params) {
		if (params != null) {
			DocumentDB doc = null;
			String lang = params.get("code_language");
			String name = getFieldValue("adp_name");

			// Any other or missing language leaves doc null, so nothing is attached or saved; the
			// method always returns null.
			if ("JAVA".equals(lang)) {
				doc = new DocumentDB("0", name+".java", "".getBytes(), name, "adp_script_id", getRowId());
			} else if ("RHINO".equals(lang)) {
				String src = "/**\n * Adapter "+name+"\n */\n";
				doc = new DocumentDB("0", name + ".js", src.getBytes(), name, "adp_script_id", getRowId());
			}

			if(doc != null) {
				getField("adp_script_id").setDocument(doc);
				this.save();
			}

		}

		return null;
	}
}
