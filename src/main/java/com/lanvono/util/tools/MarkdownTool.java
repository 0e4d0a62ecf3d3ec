package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;

import java.util.List;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Markdown tool: HTML rendering (raw HTML is kept) and API documentation of business objects and modules
 */
public class MarkdownTool {
	private static final Parser PARSER = Parser.builder().build();
	private static final HtmlRenderer RENDERER = HtmlRenderer.builder().build();

	/** Static tool only */
	private MarkdownTool() {
		// Not instanciable
	}

	/**
	 * Render markdown as HTML
	 * @param md Markdown
	 * @return HTML fragment (empty if null)
	 */
	public static String toHTML(String md) {
		if (md == null) return "";
		return RENDERER.render(PARSER.parse(md));
	}

	/**
	 * Render markdown as a complete HTML page
	 * @param title Page title
	 * @param md Markdown
	 * @return HTML page
	 */
	public static String toHTMLPage(String title, String md) {
		return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\"/>\n<title>" + Tool.toHTML(title == null ? "" : title) + "</title>\n</head>\n<body>\n"
			+ toHTML(md) + "</body>\n</html>\n";
	}

	/**
	 * Markdown code block
	 * @param code Code
	 * @param lang Language (none if null)
	 * @return Fenced code block
	 */
	public static String code(String code, String lang) {
		return "```" + (lang == null ? "" : lang) + "\n" + (code == null ? "" : code) + (code != null && code.endsWith("\n") ? "" : "\n") + "```";
	}

	private static String title(int level, String text) {
		return "#".repeat(Math.max(1, Math.min(6, level))) + " " + text + "\n\n";
	}

	/**
	 * API documentation header: base URL and authentication
	 * @param g Grant (system admin if null)
	 * @return Markdown header
	 */
	public static String docHeader(Grant g) {
		if (g == null) g = Grant.getSystemAdmin();
		String api = g.getContextURL() + "/api";
		StringBuilder md = new StringBuilder();
		md.append(title(1, g.getWindowTitle() + " API"));
		md.append("Base URL: `").append(api).append("`\n\n");
		md.append("Authentication: call `GET ").append(api).append("/login` with basic authentication to get a token, ");
		md.append("then send it as `Authorization: Bearer <token>` with each call, and call `GET ").append(api).append("/logout` to end the session.\n\n");
		return md.toString();
	}

	private static String typeName(ObjectField f) {
		switch (f.getType()) {
			case ObjectField.TYPE_ID: return "id";
			case ObjectField.TYPE_INT: return "integer";
			case ObjectField.TYPE_FLOAT: return "decimal";
			case ObjectField.TYPE_BIGDECIMAL: return "big decimal";
			case ObjectField.TYPE_STRING: return "string";
			case ObjectField.TYPE_DATE: return "date";
			case ObjectField.TYPE_DATETIME: return "datetime";
			case ObjectField.TYPE_TIME: return "time";
			case ObjectField.TYPE_ENUM: return "enumeration";
			case ObjectField.TYPE_ENUM_MULTI: return "multiple enumeration";
			case ObjectField.TYPE_BOOLEAN: return "boolean";
			case ObjectField.TYPE_PASSWORD: return "password";
			case ObjectField.TYPE_URL: return "url";
			case ObjectField.TYPE_HTML: return "html";
			case ObjectField.TYPE_EMAIL: return "email";
			case ObjectField.TYPE_LONG_STRING: return "long string";
			case ObjectField.TYPE_REGEXP: return "regular expression";
			case ObjectField.TYPE_DOC: return "document";
			case ObjectField.TYPE_EXTFILE: return "external file";
			case ObjectField.TYPE_IMAGE: return "image";
			case ObjectField.TYPE_NOTEPAD: return "notepad";
			case ObjectField.TYPE_PHONENUM: return "phone number";
			case ObjectField.TYPE_COLOR: return "color";
			case ObjectField.TYPE_OBJECT: return "object";
			case ObjectField.TYPE_GEOCOORDS: return "geographical coordinates";
			default: return "type " + f.getType();
		}
	}

	/**
	 * API documentation of a business object: its fields and, if asked, its REST services
	 * @param g Grant (system admin if null)
	 * @param name Object name
	 * @param header Include the header (see {@link #docHeader(Grant)})?
	 * @param services Include the REST services?
	 * @param titleLevel Title level of the object
	 * @return Markdown documentation (empty if the object is not available)
	 */
	public static String docForObject(Grant g, String name, boolean header, boolean services, int titleLevel) {
		if (g == null) g = Grant.getSystemAdmin();
		StringBuilder md = new StringBuilder();
		if (header) md.append(docHeader(g));
		ObjectDB obj = Tool.isEmpty(name) ? null : g.getTmpObject(name);
		if (obj == null) return md.toString();

		md.append(title(titleLevel, obj.getDisplay() + " (`" + obj.getName() + "`)"));
		if (!Tool.isEmpty(obj.getHelp())) md.append(obj.getHelp().trim()).append("\n\n");

		md.append(title(titleLevel + 1, "Fields"));
		for (ObjectField f : obj.getFields()) {
			if (f.isTechnicalField()) continue;
			md.append("- `").append(f.getInput()).append("` ").append(f.getDisplay())
				.append(" (").append(typeName(f)).append(f.getSize() > 0 ? ", size " + f.getSize() : "")
				.append(f.isRequired() ? ", required" : "").append(f.isFunctId() ? ", functional key" : "")
				.append(f.isForeignKey() && !Tool.isEmpty(f.getRefObjectName()) ? ", reference to `" + f.getRefObjectName() + "`" : "")
				.append(")");
			String help = f.getHelp();
			if (!Tool.isEmpty(help)) md.append(": ").append(help.trim().replaceAll("\\s*\\n\\s*", " "));
			md.append("\n");
		}
		md.append("\n");

		if (services) {
			String path = "/api/rest/" + obj.getName();
			String id = "{" + obj.getRowIdField().getName() + "}";
			md.append(title(titleLevel + 1, "Services"));
			md.append("- `GET ").append(path).append("`: search records (fields as filters)\n");
			md.append("- `GET ").append(path).append("/").append(id).append("`: get a record\n");
			md.append("- `POST ").append(path).append("`: create a record\n");
			md.append("- `PUT ").append(path).append("/").append(id).append("`: update a record\n");
			md.append("- `DELETE ").append(path).append("/").append(id).append("`: delete a record\n\n");
		}
		return md.toString();
	}

	/**
	 * API documentation of the business objects of a module
	 * @param g Grant (system admin if null)
	 * @param name Module name (all objects if null)
	 * @param header Include the header (see {@link #docHeader(Grant)})?
	 * @param services Include the REST services?
	 * @param titleLevel Title level of the module
	 * @return Markdown documentation
	 */
	public static String docForModule(Grant g, String name, boolean header, boolean services, int titleLevel) {
		if (g == null) g = Grant.getSystemAdmin();
		StringBuilder md = new StringBuilder();
		if (header) md.append(docHeader(g));
		md.append(title(titleLevel, Tool.isEmpty(name) ? "All modules" : "Module " + name));
		try {
			ObjectDB obj = g.getTmpObject("ObjectInternal");
			synchronized (obj) {
				obj.resetFilters();
				if (!Tool.isEmpty(name)) obj.getField("row_module_id.mdl_name").setFilter(name);
				List<String[]> os = obj.search();
				int n = obj.getFieldIndex("obo_name");
				for (String[] o : os)
					md.append(docForObject(g, o[n], false, services, titleLevel + 1));
				obj.resetFilters();
			}
		} catch (Exception e) {
			AppLog.error(MarkdownTool.class, "docForModule", "Unable to document module " + name, e, g);
		}
		return md.toString();
	}
}
