/*
 * Builds a theme's CSS from LESS sources and maps its document fields to file paths. compile loads
 * the theme row into a temporary object from the grant and reads the base bootstrap LESS file,
 * inlining its imports recursively. Known variable lines are rewritten with the theme's colors and
 * font. Any addon LESS document is appended, and the result is converted to CSS and saved as the
 * generated-CSS document. getMappedFilePath places the addon, CSS, logo and favicon documents
 * under the object and theme names, and partialClearCache drops the cached theme.
 */
package com.lanvono.objects.System;

import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Globals;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.SystemTool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Theme extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	private static void readLess(ObjectDB theme, String name, StringBuilder less) {
		// Names are accepted with or without the extension, so "variables" and "variables.less"
		// load the same resource.
		if(!name.endsWith(".less")) name += ".less";
		
		// Reading Less
		try (InputStream is = Tool.getStaticResourceAsStream("less/" + name)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(is));

			String line = null;

			while ((line = in.readLine()) != null) {
				// parsing line until next import
				if (line.trim().startsWith("@import")) {
					// Keeps only the text between the quotes: @import "mixins.less"; gives
					// mixins.less.
					String child = line.replaceFirst("^.*['\"]{1}(.*)['\"]{1}.*$", "$1");
					// The same theme is passed down, so variable overrides also apply inside
					// imported files.
					readLess(theme, child, less);
				} else {
					// The newline is added back because readLine strips line ends.
					less.append(parseLine(theme, line) + "\n");
				}
			}
		} catch(Exception e) {
			AppLog.error(Theme.class, "readLess", "Reading error in LESS file: " + name, e, null);
		}
	}

	/**
	 * Returns the line with a theme value substituted when it starts with a known variable name.
	 * The check runs on the raw, untrimmed line, so an indented definition is left as it is. An
	 * empty theme field keeps the file's default.
	 */
	private static String parseLine(ObjectDB theme, String line) {
		// replacing text-font by the one defined into theme
		if (line.startsWith("@text-font:")) {
			String value = theme.getFieldValue("thm_font");
			if (!Tool.isEmpty(value)) line = "@text-font:\"" + value + "\", Helvetica, Arial, sans-serif;";
		} else if (line.startsWith("@wrapper-background:")) {
			// replacing colors by the one defined into theme
			String value = theme.getFieldValue("thm_color1");
			if (!Tool.isEmpty(value)) line = "@wrapper-background:" + value + ";";
		} else if (line.startsWith("@header-background-color:")) {
			String value = theme.getFieldValue("thm_color2");
			if (!Tool.isEmpty(value)) line = "@header-background-color:" + value + ";";
		} else if (line.startsWith("@header-text-color:")) {
			String value = theme.getFieldValue("thm_text2");
			if (!Tool.isEmpty(value)) line = "@header-text-color:" + value + ";";
		} else if (line.startsWith("@header-background-searchbox:")) {
			String value = theme.getFieldValue("thm_searchbox");
			if (!Tool.isEmpty(value)) line = "@header-background-searchbox:" + value + ";";
		} else if (line.startsWith("@header-logo-filter:")) {
			// Unlike the other variables, this one is always rewritten: a checked field gives
			// invert(100%) and an unchecked one gives invert(0%).
			String invert = theme.getField("thm_logo_invert").getBoolean() ? "100" : "0";
			line = "@header-logo-filter: invert(" + invert + "%);";
		} else if (line.startsWith("@footer-background-color:")) {
			String value = theme.getFieldValue("thm_color3");
			if (!Tool.isEmpty(value)) line = "@footer-background-color:" + value + ";";
		} else if (line.startsWith("@footer-text-color:")) {
			String value = theme.getFieldValue("thm_text3");
			if (!Tool.isEmpty(value)) line = "@footer-text-color:" + value + ";";
		} else if (line.startsWith("@active-color:")) {
			String value = theme.getFieldValue("thm_active");
			if (!Tool.isEmpty(value)) line = "@active-color:" + value + ";";
		} else if (line.startsWith("@menu-main-background:")) {
			String value = theme.getFieldValue("thm_menu_dom_c");
			if (!Tool.isEmpty(value)) line = "@menu-main-background:" + value + ";";
		} else if (line.startsWith("@menu-main-color:")) {
			String value = theme.getFieldValue("thm_menu_dom_t");
			if (!Tool.isEmpty(value)) line = "@menu-main-color:" + value + ";";
		} else if (line.startsWith("@menu-main-background-active:")) {
			String value = theme.getFieldValue("thm_menu_dact_c");
			if (!Tool.isEmpty(value)) line = "@menu-main-background-active:" + value + ";";
		} else if (line.startsWith("@menu-main-color-active:")) {
			String value = theme.getFieldValue("thm_menu_dact_t");
			if (!Tool.isEmpty(value)) line = "@menu-main-color-active:" + value + ";";
		} else if (line.startsWith("@menu-sub-background:")) {
			String value = theme.getFieldValue("thm_menu_sub_c");
			if (!Tool.isEmpty(value)) line = "@menu-sub-background:" + value + ";";
		} else if (line.startsWith("@menu-sub-color:")) {
			String value = theme.getFieldValue("thm_menu_sub_t");
			if (!Tool.isEmpty(value)) line = "@menu-sub-color:" + value + ";";
		} else if (line.startsWith("@menu-active-background:")) {
			String value = theme.getFieldValue("thm_menu_sact_c");
			if (!Tool.isEmpty(value)) line = "@menu-active-background:" + value + ";";
		} else if (line.startsWith("@menu-active-color:")) {
			String value = theme.getFieldValue("thm_menu_sact_t");
			if (!Tool.isEmpty(value)) line = "@menu-active-color:" + value + ";";
		} else if (line.startsWith("@menu-status-background:")) {
			String value = theme.getFieldValue("thm_menu_sta_c");
			if (!Tool.isEmpty(value)) line = "@menu-status-background:" + value + ";";
		} else if (line.startsWith("@menu-status-color:")) {
			String value = theme.getFieldValue("thm_menu_sta_t");
			if (!Tool.isEmpty(value)) line = "@menu-status-color:" + value + ";";
		}

		return line;
	}
	
	/**
	 * Name of the generated CSS document; theme name dark gives dark_gen.css. Also used to build
	 * its mapped path.
	 */
	private String getGeneratedCSSFilename(){
		return getFieldValue("thm_name") + "_gen.css";
	}

	/**
	 * Compile theme to CSS
	 * @return Status message
	 */
	public String compile() {
		// The temporary object comes from the grant for this object name and can be reached by
		// other threads, hence the lock around the select, build and save sequence.
		ObjectDB tmp = getGrant().getTmpObject(getName());
		synchronized(tmp) { // thread safety
			tmp.select(getRowId());
			String theme = tmp.getFieldValue("thm_base");
			StringBuilder less = new StringBuilder();
			// thm_base picks the base file: a value of cosmo reads less/bootstrap-cosmo.less.
			readLess(tmp, "bootstrap-" + theme, less);

			// adding more LESS
			ObjectField addon = tmp.getField("thm_addon");
			// The addon is appended after the base, so its rules come later in the compiled CSS.
			if (!addon.isEmpty()) {
				try {
					byte[] b = addon.getDocument(getGrant()).getBytes(true);
					// Decoded with the platform encoding; if reading fails, the error is logged
					// and compilation goes on without the addon.
					String d = new String(b, Globals.getPlatformEncoding());
					less.append(d);
				} catch (Exception e) {
					AppLog.error(getClass(), "compile", "Unable to read addon styles", e, null);
				}
			}
			// The whole LESS text is converted at once, so variables defined in base files are
			// visible to the addon.
			String css = HTMLTool.lessToCss(less.toString());

			// saving tmp object field value
			tmp.getField("thm_css_doc").setDocument(tmp, getGeneratedCSSFilename(), css.getBytes());
			String msg = tmp.save();
			// A save error message is returned unchanged to the caller.
			if (Message.isError(msg)) return msg;
		}
		// OK unless saving failed, even when LESS or addon reading failed and was only logged.
		return Message.formatSimpleInfo("OK");
	}

	
	@Override
	public String getMappedFilePath(ObjectField field) {
		// Intercept addon, generated CSS, logo & favicon fields
		if((	"thm_addon".equals(field.getName()) 	||
				"thm_css_doc".equals(field.getName()) 	|| 
				"thm_logo_id".equals(field.getName()) 	||
				"thm_logo2_id".equals(field.getName()) 	||
				"thm_favicon_id".equals(field.getName())
			) 
			&& !field.isEmpty()
		) {
			// Only reached for a listed field holding a document; empty fields and other fields
			// use the parent mapping.
			DocumentDB doc = field.getDocument(getGrant());
			// The generated CSS keeps its fixed name. Other fields drop the thm_ prefix and _id
			// suffix and take the document's extension, so thm_favicon_id with an ico document
			// becomes favicon.ico.
			String name = "thm_css_doc".equals(field.getName()) ? getGeneratedCSSFilename() :	field.getName().replaceFirst("^thm_","").replaceFirst("_id$","") + "." + doc.getExtension();
			// For example, theme dark with a png logo gives objectName/dark/logo.png.
			return getName()+"/"+getFieldValue("thm_name")+"/"+name;
		} else
			return super.getMappedFilePath(field);
	}
	
	@Override
	protected String partialClearCache(boolean deleted) {
		String name = getFieldValue("thm_name");
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for theme " + name, null);
		// Only this theme's cached entry is reset, by name; null is returned as the status.
		SystemTool.resetCacheTheme(getGrant(), name);
		return null;
	}
}
