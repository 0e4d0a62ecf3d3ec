/*
 * Configures external objects. An interactive create writes one translation per language and, in
 * easy mode, a read function, a grant of it to the default group and a map entry into the default
 * domain; deleting removes the maps that point at the object. Cache clearing compiles and loads
 * the object's class before resetting its cached definition, and clearCache exposes that to the
 * UI. editCode seeds the script field with a skeleton Java or Rhino source and saves, while
 * runUnitTests runs the loaded object's unitTests and wraps the output in HTML.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.GrantCore;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.JavaTool;
import com.lanvono.util.tools.SystemTool;

import java.util.List;
import java.util.Map;

/**
 * Business object ObjectExternal
 */
public class ObjectExternal extends ConfigurationObject
{
	private static final long serialVersionUID = 1L;

	@Deprecated
	public static String getExtObjectId(String name) {
		AppLog.deprecation(ObjectExternal.class, "getExtObjectId", "getObjectId", false);
		return getObjectId(name);
	}

	@Override
	public String postCreate() {
		// Batch instances skip every generated record below.
		if (!isBatchInstance()) {

			// translations for all languages
			ObjectDB tsl = getGrant().getTmpObject("TranslateExternal");
			String[] langs = getGrant().getLangsCodes();
			// A null language list simply produces no translations.
			for (int i=0; langs!=null && i<langs.length; i++) {
				tsl.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				tsl.setFieldValue("tsl_typeObject", "O");
				tsl.setFieldValue("tsl_id", getRowId());
				tsl.setFieldValue("obe_name", getFieldValue("obe_name"));
				tsl.setFieldValue("tsl_lang", langs[i]);
				tsl.setFieldValue("tsl_value", getFieldValue("obe_name"));
				tsl.setFieldValue("tsl_help", "");
				tsl.setFieldValue("row_module_id", getFieldValue("row_module_id"));
				tsl.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
				// Each generated record here and below is saved only when validate reports no
				// errors; a failing one is skipped silently.
				List<String> err = Message.getErrors(tsl.validate());
				if(Tool.isEmpty(err))
					tsl.save();
			}

			if (isEasyMode()) {
				// function
				ObjectDB fct = getGrant().getTmpObject("Function");
				fct.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				// The function name is the object name plus -E, e.g. MyExt gives MyExt-E.
				fct.setFieldValue("fct_name", getFieldValue("obe_name")+"-E");
				fct.setFieldValue("fct_object_id", getRowId());
				fct.setFieldValue("obj_name", getFieldValue("obe_name"));
				fct.setFieldValue("fct_function", GrantCore.FUNCTION_READ);
				fct.setFieldValue("fct_action_id", "");
				fct.setFieldValue("fct_view_id", "");
				fct.setFieldValue("row_module_id", getFieldValue("row_module_id"));
				fct.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
				List<String> err = Message.getErrors(fct.validate());
				if(Tool.isEmpty(err))
					fct.save();

				// grant
				String defaultGroup = getDefaultGroup();
				// An empty default group skips the grant; the grant points at the function above
				// through fct.getRowId().
				if(!"".equals(defaultGroup)) {
					ObjectDB grt = getGrant().getTmpObject("Grant");
					grt.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					grt.setFieldValue("grt_group_id", getDefaultGroupId());
					grt.setFieldValue("grp_name", defaultGroup);
					grt.setFieldValue("grt_function_id", fct.getRowId());
					grt.setFieldValue("fct_name", fct.getFieldValue("fct_name"));
					grt.setFieldValue("grt_activ",  "1");
					grt.setFieldValue("row_module_id", getFieldValue("row_module_id"));
					grt.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
					err = Message.getErrors(grt.validate());
					if(Tool.isEmpty(err))
						grt.save();
				}

				// map
				String defaultDomain = getDefaultDomain();
				// An empty default domain skips the map entry.
				if(!"".equals(defaultDomain)) {
					ObjectDB map = getGrant().getTmpObject("Map");
					map.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					map.setFieldValue("map_domain_id", getDefaultDomainId());
					map.setFieldValue("obd_name", defaultDomain);
					map.setFieldValue("map_object_id", getRowId());
					map.setFieldValue("obj_name", getFieldValue("obe_name"));
					map.setFieldValue("map_order", getDefaultDomainNextOrder());
					map.setFieldValue("row_module_id", getFieldValue("row_module_id"));
					map.setFieldValue("row_module_id.mdl_name", getFieldValue("row_module_id.mdl_name"));
					err = Message.getErrors(map.validate());
					if(Tool.isEmpty(err))
						map.save();
				}
			}
		}
		return super.postCreate();
	}

	/**
	 * UI method to clear the code cache
	 * @return Message
	 */
	public String clearCache() {
		// partialClearCache returns an empty result on success and error text otherwise, which
		// becomes an info or error message.
		String err = partialClearCache(false);
		return Tool.isEmpty(err) ? Message.formatSimpleInfo("OK") : Message.formatSimpleError(err);
	}

	@Override
	protected String partialClearCache(boolean deleted) {
		String name = getFieldValue("obe_name");
		// Compilation comes first; a compile error is returned before the cache reset, so the
		// cached definition is left as it was.
		String err = JavaTool.compileAndLoadClass(this, true);
		if(!Tool.isEmpty(err))
			return err;
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for object "+name, getGrant());
		SystemTool.resetCacheObject(name, null);
		return null;
	}

	@Override
	public String postDelete() {
		// Deletes each Map row whose map_object_id is this row id, one at a time, before the base
		// delete.
		ObjectDB map = getGrant().getTmpObject("Map");
		map.resetFilters();
		map.setFieldFilter("map_object_id", getRowId());
		List<String[]> v = map.search();
		for(String[] row : v) {
			map.setValues(row);
			map.delete();
		}

		return super.postDelete();
	}

	@Override
	public String getMappedFilePath(ObjectField f) {
		// Only a non-empty obe_script_id is mapped: Java source goes under src/ at its source
		// path, anything else to the business object name, a slash and obe_name with .js.
		if("obe_script_id".equals(f.getName()) && !f.isEmpty()) {
			if(JavaTool.isJavaSource(f.getDocument(getGrant())))
				return "src/"+JavaTool.getSourcePath(this);
			else
				return getName()+"/"+getFieldValue("obe_name")+".js";
		}
		return super.getMappedFilePath(f);
	}

	public String runUnitTests() {
		com.lanvono.util.Grant g = getGrant();

		StringBuilder res = new StringBuilder();
		String name = getFieldValue("obe_name");
		res.append("<h3>Unit tests for "+name+"</h3>");

		String r = null;
		// Any exception while loading or running the tests becomes the translated ERROR label
		// followed by its message.
		try {
			ExternalObject obj = g.getExternalObject(name);
			r = obj.unitTests();
		} catch(Exception e) {
			r = g.T("ERROR")+": "+e.getMessage();
		}
		// A null result prints as an empty pre block.
		res.append("<pre class=\"mono\">"+(r!=null?r:"")+"</pre>");

		return Message.formatSimpleText(res.toString());
	}

	public String editCode(Map<String, String> params) {
		if(params!=null) {
			DocumentDB doc = null;
			String lang = params.get("code_language");
			String name = getFieldValue("obe_name");
			// Only JAVA and RHINO produce a skeleton; any other code_language leaves the script
			// untouched and saves nothing.
			if("JAVA".equals(lang)) {
				String module = getFieldValue("row_module_id.mdl_name");
				// The class is named after obe_name in a package named after the module, so both
				// have to be valid Java identifiers for it to compile.
				String src =
					"package com.lanvono.extobjects."+module+";\n"+
					"\n"+
					"import java.util.*;\n"+
					"import com.lanvono.util.*;\n"+
					"import com.lanvono.util.tools.*;\n"+
					"\n"+
					"/**\n"+
					" * External object "+name+"\n"+
					" */\n"+
					"public class "+name+" extends ExternalObject {\n"+
					"\tprivate static final long serialVersionUID = 1L;\n"+
					"\n"+
					"\t/**\n"+
					"\t * Display method\n"+
					"\t * @param params Request parameters\n"+
					"\t */\n"+
					"\t@Override\n"+
					"\tpublic Object display(Parameters params) {\n"+
					"\t\ttry {\n"+
					"\t\t\treturn \"\";\n"+
					"\t\t} catch (Exception e) {\n"+
					"\t\t\tAppLog.error(getClass(), \"display\", null, e, getGrant());\n"+
					"\t\t\treturn e.getMessage();\n"+
					"\t\t}\n"+
					"\t}\n"+
					"}\n";
				// The source becomes a document named after the object with a .java extension,
				// bound to this row's obe_script_id; getBytes uses the platform default charset.
				doc = new DocumentDB("0", name+".java", src.getBytes(), name, "obe_script_id", getRowId());
			} else if("RHINO".equals(lang)) {
				String src =
					"/**\n"+
					" * External object "+name+"\n"+
					" */\n"+
					name+".display = function(params) {\n"+
					"\treturn \"\";\n"+
					"};\n";
				doc = new DocumentDB("0", name+".js", src.getBytes(), name, "obe_script_id", getRowId());
			}
			// Saving right after setDocument persists the new skeleton script.
			if(doc!=null) {
				getField("obe_script_id").setDocument(doc);
				save();
			}
		}
		return null;
	}
}
