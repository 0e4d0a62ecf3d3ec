/*
 * Disposition configuration object that guards the row coded "default", maps its script and image
 * documents to file paths, and generates starter code. editCode builds a Java class or JavaScript
 * source, attaches it as the dis_script_id document and saves. clearCache and partialClearCache
 * compile and load the class before resetting the disposition cache, so a compile error stops the
 * reset and is reported back.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.JavaTool;
import com.lanvono.util.tools.SystemTool;

/**
 * Disposition
 */
public class Disposition extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Get disposition ID from disposition code
	 * @param code Disposition code
	 * @return Disposition ID
	 */
	public static String getDispositionId(String code) {
		if (Tool.isEmpty(code)) return null;
		// Looks the code up with the system admin grant, passing it through Tool.toSQL; an empty
		// code returns null without a query.
		return Grant.getSystemAdmin().simpleQuery("select row_id from m_disposition where dis_code = '" + Tool.toSQL(code) + "'");
	}

	@Override
	public boolean isDeleteEnable(String[] row) {
		// The "default" disposition can never be deleted.
		if ("default".equals(row[this.getFieldIndex("dis_code")]))
			return false;
		return super.isDeleteEnable(row);
	}
	
	@Override
	public boolean isUpdateEnable(String[] row) {
		// Batch instances may still update "default"; interactive instances may not.
		if (!this.isBatchInstance() && "default".equals(row[this.getFieldIndex("dis_code")]))
			return false;
		return super.isUpdateEnable(row);
	}
	
	@Override
	public boolean isActionEnable(String[] row, String action) {
		// A null row skips the check and defers to the inherited rule.
		if (row!=null)
			if ("dispositionScriptEdit".equals(action) && "default".equals(row[this.getFieldIndex("dis_code")]))
				return false;
		return super.isActionEnable(row, action);
	}

	@Override
	public String getMappedFilePath(ObjectField f) {
		if ("dis_script_id".equals(f.getName()) && !f.isEmpty())
			return JavaTool.isJavaSource(f.getDocument(this.getGrant()))?
				 	"src/" + JavaTool.getSourcePath(this) : this.getName() + "/" + this.getFieldValue("dis_code") + ".js";
		else if ("dis_image".equals(f.getName()) && !f.isEmpty())
			return this.getName() + "/" + this.getFieldValue("dis_code") + "." + f.getDocument(this.getGrant()).getExtension();
		else
			return super.getMappedFilePath(f);
	}

	/**
	 * Clear cache
	 * @return Message
	 */
	public String clearCache() {
		String err = this.partialClearCache(false);
		// An empty error becomes an OK info message; any other text is returned wrapped as an
		// error message.
		return Tool.isEmpty(err) ? Message.formatSimpleInfo("OK") : Message.formatSimpleError(err);
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		String name = this.getFieldValue("dis_code");
		// Compilation runs first, so a failing script returns its error and the cached disposition
		// is not reset.
		String err = JavaTool.compileAndLoadClass(this, true);
		if (!Tool.isEmpty(err)) return err;
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for disposition " + name, null);
		SystemTool.resetCacheDisp(this.getGrant(), name);
		return null;
	}

	/**
	 * Edit code
	 * @param params Request parameters
	 * @return Always null
	 */
	public String editCode(java.util.Map<String,String> params) {
		if (params != null) {
			DocumentDB doc = null;
			String lang = params.get("code_language");
			String name = this.getFieldValue("dis_code");
			// Any other or missing code_language value creates no document, and nothing is saved.
			if ("JAVA".equals(lang)) {
				String module = this.getFieldValue("row_module_id.mdl_name");
				// The class is named after dis_code in package
				// com.lanvono.dispositions.<module>, so dis_code must be a valid Java
				// identifier to compile.
				String src =
					"package com.lanvono.dispositions." + module + ";\n\n" +
					"import java.util.*;\n" +
					"import com.lanvono.util.*;\n" +
					"import com.lanvono.util.tools.*;\n\n" +
					"/**\n" +
					" * Disposition " + name + "\n" +
					" */\n" +
					"public class " + name + " extends Disposition {\n" +
					"\tprivate static final long serialVersionUID = 1L;\n\n" +
					"\t/**\n" +
					"\t * Display method\n" +
					"\t * @param params Request parameters\n" +
					"\t */\n" +
					"\t@Override\n" +
					"\tpublic Object display(Parameters params) {\n" +
					"\t\ttry {\n" +
					"\t\t\treturn \"\";\n" +
					"\t\t} catch (Exception e) {\n" +
					"\t\t\tAppLog.error(getClass(), \"display\", null, e, getGrant());\n" +
					"\t\t\treturn e.getMessage();\n" +
					"\t\t}\n" +
					"\t}\n" +
					"}\n";
				// The generated document is named <dis_code>.java and bound to field dis_script_id
				// of this row.
				doc = new DocumentDB("0", name + ".java", src.getBytes(), name, "dis_script_id", this.getRowId());
			} else if ("RHINO".equals(lang)) {
				String src =
					"/**\n" +
					" * Disposition " + name + "\n" +
					" */\n" +
					name + ".display = function(params) {\n" +
					"\treturn \"\";\n" +
					"};\n";
				// The JavaScript template defines display on an object named after dis_code and
				// saves as <dis_code>.js.
				doc = new DocumentDB("0", name + ".js", src.getBytes(), name, "dis_script_id", this.getRowId());
			}
			if (doc != null) {
				// Setting the document only changes the field; save() then writes it with the row.
				this.getField("dis_script_id").setDocument(doc);
				this.save();
			}
	    }
	    return null;
	}
}
