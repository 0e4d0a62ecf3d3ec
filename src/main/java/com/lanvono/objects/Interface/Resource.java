/*
 * Resource configuration object that keeps the file fields consistent with the resource type.
 * Image types (IMG, ICO) use res_image and the other types use res_file; when the type changes,
 * the file held by the unused field is dropped. Before saving, CSS and JS resources get a compiled
 * copy in the optional res_file_compiled field: LESS is expanded and compiled, and plain CSS and
 * JS are minified. Cache clearing and path mapping both read res_object, a type:id pair that names
 * the owner.
 */
package com.lanvono.objects.Interface;

import com.lanvono.bpm.ProcessusCore;
import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.SystemTool;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

/**
 * Resource
 */
public class Resource extends ConfigurationObject {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Image types keep their content in res_image instead of res_file.
	 */
	public static boolean isImage(String type) {return "IMG".equals(type) || "ICO".equals(type);}
	/**
	 * Types whose content the resourceEdit action accepts.
	 */
	public static boolean isEditable(String type) {return "HTML".equals(type) || "JS".equals(type) || "CSS".equals(type) || "MD".equals(type) || "OTHER".equals(type);}

	@Override
	public void initCreate() {
		super.initCreate();
		// As default values are not yet set we do this here
		// (in particular by preset values when doing "Create with" on an image)
		getField("res_file").setRequired(false);
		getField("res_image").setRequired(false);		
	}

	@Override
	public void initUpdate() {
		super.initUpdate();
		// setMore(true) goes on whichever field the type does not use, and res_image becomes
		// required only for image types.
		boolean image = isImage(getField("res_type").getValue());
		ObjectField f = getField("res_file");
		f.setMore(image);
		f = getField("res_file_compiled", false);
		// getField with false can return null, so the compiled field may be absent and is checked
		// before use.
		if (f != null) f.setMore(image);
		f = getField("res_image");
		f.setMore(!image);
		f.setRequired(image);
	}
	
	@Override
	public void initCopy() {
		// A copy reuses the update setup, so the field flags follow the copied type.
		initUpdate();
	}

	@Override
	public List<String> preValidate() {
		// Recomputes the flags from the current type, which may differ from the type seen in
		// initUpdate.
		boolean image = isImage(getField("res_type").getValue());
		getField("res_image").setRequired(image);
		ObjectField f = getField("res_file");
		f.setMore(image);
		ObjectField i = getField("res_image");
		i.setMore(!image);
		if (image) {
			if (!f.isEmpty()) { // This discards already inserted and validated file in non-image resources
				f.setDocument(null);
				f.setValue(""); // This discards already inserted and validated file in non-image resources
				ObjectField c = getField("res_file_compiled", false);
				if (c != null && !c.isEmpty()) {
					c.setDocument(null);
					c.setValue(""); // Same as above
				}
			}
		} else {
			if (!i.isEmpty()) { // Idem as for res_file
				i.setDocument(null);
				i.setValue(""); // Idem as for res_file
			}
		}
		return super.preValidate();
	}
	
	private void compileCSS() {
		ObjectField f = getField("res_file");
		ObjectField c = getField("res_file_compiled", false);
		if (c == null) return;

		// Clears the previous compiled output first, so an empty source leaves no stale copy
		// behind.
		c.setValue("");
		if (f.isEmpty()) return;
		
		// Uses the document already on the field, or otherwise loads it through the grant.
		DocumentDB d = (f.getDocument()==null ? f.getDocument(getGrant()) : f.getDocument());
		if (d!=null && "less".equals(d.getExtension())) {
			try {
				// LESS to CSS compilation
				byte[] lessBytes = d.getBytes();
				// Falls back to getBytes(true) when the in-memory bytes are null.
				if (lessBytes == null) lessBytes = d.getBytes(true);
				if (lessBytes != null) {
					String less = new String(lessBytes);
					StringBuilder l = new StringBuilder();
					// LESS modules handling
					try {
						BufferedReader bufReader = new BufferedReader(new StringReader(less));
						String line = null;
						while ((line = bufReader.readLine()) != null) {
							if (line.trim().startsWith("@import")) {
								// Extracts the quoted name, e.g. @import 'base.less'; yields
								// base.less.
								String code = line.replaceFirst("^.*['\"]{1}(.*)['\"]{1}.*$", "$1");
								// res_object holds the owner type and id separated by a colon; the
								// import is looked up first for that owner, then without an owner.
								String[] mo = getFieldValue("res_object").split(":");
								com.lanvono.util.Resource res = getGrant().getResource("CSS", code, mo[0], mo[1]);
								if (res==null) res = getGrant().getResource("CSS", code);
								// Loads the imported resource's record into a temp object and
								// inlines its file; if the record cannot be selected, the @import
								// line is kept unchanged.
								Resource r = (Resource) getGrant().getTmpObject(getName());
								if (r.select(res.getId()))
									l.append(new String(r.getField("res_file").getDocument().getBytes(true)) + "\n");
								else
									l.append(line + "\n");
							} else {
								l.append(line + "\n");
							}
						}
					} catch (Exception e) {
						// Any failure while inlining falls back to compiling the original LESS
						// text as it was.
						l = new StringBuilder(less);
					}

					String css = HTMLTool.lessToCss(l.toString());
					c.setDocument(this, d.getPath().replaceFirst(".less$", ".min.css"), css.getBytes());
				}	
			} catch (Exception e) {
				AppLog.error(Resource.class, "compileCSS", "Unable to compile " + d.getPath(), e, null);
			}
		} else if (d!=null) {
			// CSS minification
			try {
				// Plain CSS is minified and stored under the same path with .min.css, e.g.
				// site.css becomes site.min.css.
				byte[] b = d.getBytes();
				if (b == null) b = d.getBytes(true);
				String css = HTMLTool.cssMinify(new String(b));
				c.setDocument(this, d.getPath().replaceFirst(".css$", ".min.css"), css.getBytes());
			} catch (Exception e) {
				AppLog.error(Resource.class, "compileCSS", "Unable to compile " + d.getPath(), e, null);
			}
		}
	}
	
	/**
	 * Rebuilds res_file_compiled as a minified copy of res_file with a .min.js name, e.g. app.js
	 * becomes app.min.js. An empty source or an unloadable document leaves the field cleared, and
	 * a missing compiled field leaves everything untouched.
	 */
	private void compileJS() {
		ObjectField f = getField("res_file");
		ObjectField c = getField("res_file_compiled", false);
		if (c == null) return;
		
		c.setValue("");
		if (Tool.isEmpty(f.getValue())) return;
		DocumentDB d = (f.getDocument()==null ? f.getDocument(getGrant()) : f.getDocument());
		if (d==null) return;
		try {
			// JS minification
			byte[] b = d.getBytes();
			if (b == null) b = d.getBytes(true);
			String js = HTMLTool.jsMinify(new String(b));
			c.setDocument(this, d.getPath().replaceFirst(".js$", ".min.js"), js.getBytes());
		} catch (Exception e) {
			// Compilation errors are only logged and the compiled field stays cleared, so the save
			// carries on.
			AppLog.error(Resource.class, "compileJS", "Unable to compile " + d.getPath(), e, null);
		}
	}
	
	@Override
	public String preSave() {
		// Compiled copies are produced before the inherited preSave runs.
		String type = getField("res_type").getValue();
		if ("CSS".equals(type))
			compileCSS();
		else if ("JS".equals(type))
			compileJS();
		return super.preSave();
	}

	@Override
	public boolean isActionEnable(String[] row, String action) {
		if ("resourceEdit".equals(action))
			return isEditable(Tool.isEmpty(row) ? getField("res_type").getValue() : row[getFieldIndex("res_type")]);
		return super.isActionEnable(row, action);
	}

	/**
	 * Partial clear cache for the resource's owner
	 * @param deleted delete
	 */
	@Override
	protected String partialClearCache(boolean deleted) {
		// Expects res_object as owner type and id joined by a colon, e.g. ObjectInternal:42, and
		// resets the cached resources of that owner.
		String object = getFieldValue("res_object");
		String[] obj = object.split(":");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for resource " + object, null);
		SystemTool.resetCacheResource(getGrant(), obj[0], obj[1]);
		return null;
	}

	@Override
	public String getUserKeyLabel(String[] row) {
		// Tree views label each resource as its code followed by the type's display value in
		// parentheses.
		if (this.isTreeviewInstance())
			return getFieldValue("res_code", row) + " (" + getFieldDisplayValue("res_type", row) + ")";
		else {
			return super.getUserKeyLabel(row);
		}
	}
	
	/**
	 * Gets the mapped file path
	 * @param f file
	 * @return mapped file path (a null path means there is no file mapping in Git)
	 */
	@Override
	public String getMappedFilePath(ObjectField f) {
		if (("res_file".equals(f.getName()) || "res_file_compiled".equals(f.getName()) || "res_image".equals(f.getName())) && !f.isEmpty()) {
			// The owner type decides how the folder name is resolved: object, process or
			// disposition name; any other type uses type_id.
			String[] mo = getFieldValue("res_object").split(":");
			String n = null;
			if ("ObjectInternal".equals(mo[0]))
				n = getObjectName(mo[1]);
			else if ("ObjectExternal".equals(mo[0]))
				n = getObjectName(mo[1]);
			else if ("BPMProcess".equals(mo[0]))
				n = ProcessusCore.getProcessName(mo[1]);
			else if ("Disposition".equals(mo[0]))
				n = com.lanvono.util.Disposition.getDispositionName(mo[1]);
			else
				n = mo[0] + "_" + mo[1];

			String l = getFieldValue("res_lang");
            // Example: owner resolved to Foo of type ObjectInternal, code main, language ANY and
            // the compiled field with file main.min.css give
            // ObjectInternal/Foo-resources/main.min.css; language FR on res_file gives
            // main-FR.css.
            return mo[0] + "/" + n + "-resources/" + getFieldValue("res_code") + ("ANY".equals(l) ? "" : "-" + l) + "." + (("res_file_compiled".equals(f.getName()) ? "min." : "")) + FileTool.getExtension(f.getDocument(getGrant()).getName());
		}
		return super.getMappedFilePath(f);
	}
}
