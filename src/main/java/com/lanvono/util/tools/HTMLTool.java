package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.FieldArea;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Resource;
import com.lanvono.util.Tool;

import java.io.Serializable;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.github.sommeri.less4j.Less4jException;
import com.github.sommeri.less4j.LessCompiler;
import com.github.sommeri.less4j.core.ThreadUnsafeLessCompiler;

/**
 * HTML builder of the server-side UI: URLs, element ids, page, form and script pieces
 */
public class HTMLTool implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Prefix of a redirect statement returned by displays and actions
	 */
	public static final String REDIRECT_PREFIX = "REDIRECT:";

	/**
	 * Prefix of a javascript statement used as URL
	 */
	public static final String JAVASCRIPT_PREFIX = "javascript:";

	/**
	 * Default target of links (the main work frame is named "frame" + target)
	 */
	public static final String DEFAULT_TARGET = "_work";

	/**
	 * Webjars base path (served by the container from META-INF/resources of the webjar JARs)
	 */
	private static final String WEBJARS = "/webjars";
	private static final String BOOTSTRAP = WEBJARS + "/bootstrap/3.4.1";
	private static final String ACE = WEBJARS + "/ace/1.23.4/src-min-noconflict";
	private static final String CHARTJS = WEBJARS + "/chartjs/2.9.4";
	private static final String FULLCALENDAR = WEBJARS + "/fullcalendar/3.10.2";
	/** Moment.js, dependency of the fullcalendar webjar */
	private static final String MOMENT = WEBJARS + "/momentjs/2.29.4/min/moment.min.js";
	private static final String JQPLOT = WEBJARS + "/jqplot/1.0.8r1250";
	private static final String HIGHLIGHT = WEBJARS + "/highlightjs/11.5.0";
	private static final String MARKED = WEBJARS + "/marked/3.0.8";
	private static final String MUSTACHE = WEBJARS + "/mustache/4.2.0";
	private static final String TINYMCE = WEBJARS + "/tinymce/4.7.9";

	public HTMLTool() {
		super();
	}

	// ------------------------------------------------------------------
	// Small helpers
	// ------------------------------------------------------------------

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	/** Appends a name=value pair when the value is not empty */
	private static String param(String url, String name, String value) {
		return Tool.isEmpty(value) ? url : HTTPTool.append(url, name, value);
	}

	private static String attr(String name, String value) {
		return Tool.isEmpty(value) ? "" : " " + name + "=\"" + value + "\"";
	}

	private static String tabAttr(int tab) {
		return tab != 0 ? " tabindex=\"" + tab + "\"" : "";
	}

	private static String id(String formName, String kind, String name) {
		return (Tool.isEmpty(formName) ? "" : formName + "_") + kind + nvl(name);
	}

	// ------------------------------------------------------------------
	// Roots
	// ------------------------------------------------------------------

	/**
	 * Web application root (context path, "" for the root context)
	 * @return Root path without trailing slash
	 */
	public static String getRoot() {
		String cp = Globals.getContextPath();
		if (cp == null || "/".equals(cp)) return "";
		return cp.endsWith("/") ? cp.substring(0, cp.length() - 1) : cp;
	}

	/**
	 * Back-office UI root
	 * @return UI root path
	 */
	public static String getUIRoot() {
		return getRoot() + "/ui";
	}

	/**
	 * Make a URL absolute (rooted in the web application) for the back office
	 * @param url URL
	 * @return URL
	 */
	public static String getAbsoluteURL(String url) {
		return getAbsoluteURL(url, false);
	}

	/** URL with a scheme (http:, mailto:, javascript:...) */
	private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
	/** Full URL (scheme://...) */
	private static final Pattern FULL_URL = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");

	/**
	 * Make a URL absolute (rooted in the web application).
	 * Full URLs, javascript statements and already rooted paths are kept,
	 * "/x" becomes root + "/x" and a relative "x" is resolved against the UI root
	 * (or the root for public pages).
	 * @param url URL
	 * @param pub Public page?
	 * @return URL
	 */
	public static String getAbsoluteURL(String url, boolean pub) {
		if (Tool.isEmpty(url)) return url;
		String u = url.trim();
		if (SCHEME.matcher(u).matches() || u.startsWith("//")) return url;
		String root = getRoot();
		if (u.startsWith("/")) {
			if (root.length() > 0 && (u.equals(root) || u.startsWith(root + "/") || u.startsWith(root + "?"))) return url;
			return root + u;
		}
		return (pub ? root : getUIRoot()) + "/" + u;
	}

	// ------------------------------------------------------------------
	// URLs
	// ------------------------------------------------------------------

	/** Main page URL (back office) */
	public static String getMainURL(String params) {
		return HTTPTool.append(getUIRoot(), params);
	}

	/** Public main page URL */
	public static String getPublicMainURL(String params) {
		return HTTPTool.append(getRoot() + "/main", params);
	}

	/** Home page URL (back office) */
	public static String getHomeURL() {
		return getHomeURL(null);
	}

	/** Home page URL (back office) */
	public static String getHomeURL(String params) {
		return HTTPTool.append(getUIRoot() + "/home", params);
	}

	/** Public home page URL */
	public static String getPublicHomeURL() {
		return getRoot() + "/home";
	}

	/** Public news URL */
	public static String getPublicNewsURL(String params) {
		return HTTPTool.append(getRoot() + "/news", params);
	}

	/** News RSS URL */
	public static String getRSSURL(String params) {
		return HTTPTool.append(getRoot() + "/rss", params);
	}

	/** Scopes list URL */
	public static String getScopesURL(String params) {
		return HTTPTool.append(getUIRoot() + "/scopes", params);
	}

	/** Module chooser URL */
	public static String getModuleChooserURL(String params) {
		return HTTPTool.append(getUIRoot() + "/modulechooser", params);
	}

	/** Extra preferences URL */
	public static String getExtraPreferencesURL(String params) {
		return HTTPTool.append(getUIRoot() + "/extrapreferences", params);
	}

	/** View (home page view) URL */
	public static String getViewURL(String view, String params) {
		return HTTPTool.append(param(getUIRoot() + "/view", "view", view), params);
	}

	/** Index search URL */
	public static String getIndexSearchURL(String params) {
		return HTTPTool.append(getUIRoot() + "/indexsearch", params);
	}

	/** Logs URL */
	public static String getLogsURL(String params) {
		return HTTPTool.append(getUIRoot() + "/logs", params);
	}

	/** Logout URL */
	public static String getLogoutURL() {
		return getRoot() + "/logout";
	}

	/** Change password URL */
	public static String getChangePasswordURL() {
		return getRoot() + "/chgpwd";
	}

	/** Manifest URL */
	public static String getManifestURL() {
		return getRoot() + "/manifest.json";
	}

	/** Favicon URL (FAVICON image resource or the static one) */
	public static String getFaviconURL(Grant g) {
		return getResourceImageURL(g, "FAVICON", getRoot() + "/favicon.ico");
	}

	/** Static content URL */
	public static String getStaticContentURL(String file) {
		if (Tool.isEmpty(file)) return getRoot() + "/content";
		return getRoot() + "/content" + (file.startsWith("/") ? "" : "/") + file;
	}

	/**
	 * Error page URL
	 * @param msg Message code
	 * @return URL
	 */
	public static String getErrorURL(String msg) {
		return getErrorURL(msg, null);
	}

	/**
	 * Error page URL
	 * @param msg Message code
	 * @param param Message parameter
	 * @return URL
	 */
	public static String getErrorURL(String msg, String param) {
		return param(param(getRoot() + "/error", "code", msg), "param", param);
	}

	/**
	 * Error page URL for an exception
	 * @param e Exception
	 * @return URL
	 */
	public static String getErrorURL(Exception e) {
		return getErrorURL(e == null ? null : e.getMessage(), null);
	}

	/** Business object URL: /ui/obj/type/object?inst=... */
	private static String objURL(String type, String obj, String inst, String rowId, String params) {
		String url = getUIRoot() + "/obj/" + type + "/" + nvl(obj);
		url = param(url, "inst", inst);
		url = param(url, "row_id", rowId);
		return HTTPTool.append(url, params);
	}

	/** Form URL */
	public static String getFormURL(String obj, String inst, String rowId, String params) {
		return objURL("form", obj, inst, rowId, params);
	}

	/** Form URL of the current record of an object instance */
	public static String getFormURL(ObjectDB obj, String params) {
		return getFormURL(obj.getName(), obj.getInstanceName(), obj.getRowId(), params);
	}

	/** Form URL of a record of an object instance */
	public static String getFormURL(ObjectDB obj, String rowId, String params) {
		return getFormURL(obj.getName(), obj.getInstanceName(), rowId, params);
	}

	/** List URL */
	public static String getListURL(String obj, String inst, String params) {
		return objURL("list", obj, inst, null, params);
	}

	/** List URL of an object instance */
	public static String getListURL(ObjectDB obj, String params) {
		return getListURL(obj.getName(), obj.getInstanceName(), params);
	}

	/** Search URL */
	public static String getSearchURL(String obj, String inst, String params) {
		return objURL("search", obj, inst, null, params);
	}

	/** Search URL of an object instance */
	public static String getSearchURL(ObjectDB obj, String params) {
		return getSearchURL(obj.getName(), obj.getInstanceName(), params);
	}

	/** Panel URL (view of the parent record, view=Object;field in params) */
	public static String getPanelURL(ObjectDB parent, String params) {
		return objURL("panel", parent.getName(), parent.getInstanceName(), parent.getRowId(), params);
	}

	/** Help URL */
	public static String getHelpURL(ObjectDB obj, String params) {
		return objURL("help", obj.getName(), obj.getInstanceName(), null, params);
	}

	/** Update all URL */
	public static String getUpdateAllURL(ObjectDB obj) {
		return objURL("updateall", obj.getName(), obj.getInstanceName(), null, null);
	}

	/** Merge URL */
	public static String getMergeURL(ObjectDB obj) {
		return objURL("merge", obj.getName(), obj.getInstanceName(), null, null);
	}

	/** Reference select URL */
	public static String getReferenceSelectURL(String obj, String inst, String params) {
		return objURL("reference", obj, inst, null, params);
	}

	/** Meta-object reference select URL */
	public static String getObjectRefSelectURL(String obj, String inst, String params) {
		return objURL("objectref", obj, inst, null, params);
	}

	/** Datamap select URL */
	public static String getDatamapSelectURL(String obj, String inst, String params) {
		return objURL("datamap", obj, inst, null, params);
	}

	/** Object preferences URL */
	public static String getObjectPreferencesURL(String obj, String inst, String params) {
		return objURL("preferences", obj, inst, null, params);
	}

	/** Crosstab URL */
	public static String getCrosstabURL(String obj, String inst, String crosstab) {
		return param(objURL("crosstab", obj, inst, null, null), "crosstab", crosstab);
	}

	/** Graph URL */
	public static String getGraphURL(String obj, String inst, String graph) {
		return param(objURL("graph", obj, inst, null, null), "graph", graph);
	}

	/** Chart image URL */
	public static String getChartURL(String obj, String inst, String params) {
		return objURL("chart", obj, inst, null, params);
	}

	/** Agenda URL (parameters read by ObjectAgenda: agenda, disp, nav, ymd, u, g) */
	public static String getAgendaURL(String obj, String inst, String agenda, String disposition, String params) {
		return HTTPTool.append(param(param(objURL("agenda", obj, inst, null, null), "agenda", agenda), "disp", disposition), params);
	}

	/** Agenda URL, using the current filter of the object or not */
	public static String getAgendaURL(String obj, String inst, String agenda, String disposition, boolean filter) {
		return getAgendaURL(obj, inst, agenda, disposition, filter ? "use_current_filter=true" : null);
	}

	/** Place map URL */
	public static String getPlaceMapURL(String obj, String inst, String placemap, String params) {
		return HTTPTool.append(param(objURL("placemap", obj, inst, null, null), "placemap", placemap), params);
	}

	/** Timesheet URL */
	public static String getTimesheetURL(String obj, String inst, String timesheet, String params) {
		return HTTPTool.append(param(objURL("timesheet", obj, inst, null, null), "ts", timesheet), params);
	}

	/** Print template URL of the current list */
	public static String getPrintTemplateURL(String obj, String inst, String template) {
		return getPrintTemplateURL(obj, inst, null, template, false);
	}

	/**
	 * Print template URL (read by ObjectPrint.print)
	 * @param obj Object name
	 * @param inst Instance name
	 * @param rowId Row ID (null for a list print)
	 * @param template Print template name (null to choose)
	 * @param all One print per record of the list
	 * @return URL
	 */
	public static String getPrintTemplateURL(String obj, String inst, String rowId, String template, boolean all) {
		String url = param(objURL("print", obj, inst, rowId, null), "template", template);
		return all ? HTTPTool.append(url, "all=true") : url;
	}

	/** Document preview URL of a document field of the current record */
	public static String getDocPreviewURL(ObjectDB obj, String field) {
		return param(objURL("docpreview", obj.getName(), obj.getInstanceName(), obj.getRowId(), null), "field", field);
	}

	/** Undo/redo zone URL */
	public static String getUndoRedoURL(boolean patch, String params) {
		return HTTPTool.append(getUIRoot() + "/undoredo" + (patch ? "?patch=true" : ""), params);
	}

	/** Import/export URL */
	public static String getImportExportURL(String params) {
		return HTTPTool.append(getUIRoot() + "/importexport", params);
	}

	/** External object URL (back office) */
	public static String getExternalObjectURL(String name) {
		return getExternalObjectURL(name, null);
	}

	/** External object URL (back office) */
	public static String getExternalObjectURL(String name, String params) {
		return HTTPTool.append(getUIRoot() + "/ext/" + nvl(name), params);
	}

	/** Public external object URL */
	public static String getPublicExternalObjectURL(String name) {
		return getRoot() + "/ext/" + nvl(name);
	}

	private static final Pattern EXTOBJ = Pattern.compile("^(?:[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*)?(?:.*?)/(?:ui/|jsp/|api/)?ext/([^/?#&;]+).*$");

	/**
	 * External object name from one of its URLs (/ui/ext/Name, /ext/Name, /jsp/ext/Name or /api/ext/Name)
	 * @param url URL
	 * @return Name or null
	 */
	public static String getExternalObjectNameFromURL(String url) {
		if (Tool.isEmpty(url)) return null;
		Matcher m = EXTOBJ.matcher(url.trim());
		return m.matches() ? m.group(1) : null;
	}

	/** Process URL: /ui/bpm/type/process */
	public static String getProcessURL(String type, String process, String params) {
		return HTTPTool.append(getUIRoot() + "/bpm/" + nvl(type) + "/" + nvl(process), params);
	}

	/** Process start URL */
	public static String getProcessStartURL(String process) {
		return getProcessURL("start", process, null);
	}

	/**
	 * Document URL (/ui/document)
	 * @param params Parameters
	 * @return URL
	 */
	public static String getDocumentURL(String params) {
		return HTTPTool.append(getUIRoot() + "/document", params);
	}

	/**
	 * Document URL of a document field (read by ObjectDocument.display)
	 * @param obj Object name
	 * @param field Field name
	 * @param rowId Row ID
	 * @param docId Document ID
	 * @param cdisp Content disposition (inline or attachment)
	 * @param cache Let the browser cache the document
	 * @param thumbnail Thumbnail
	 * @return URL
	 */
	public static String getDocumentURL(String obj, String field, String rowId, String docId, String cdisp, boolean cache, boolean thumbnail) {
		String url = getUIRoot() + "/document";
		url = param(url, "object", obj);
		url = param(url, "field", field);
		url = param(url, "row_id", rowId);
		url = param(url, "doc_id", docId);
		url = param(url, "cdisp", cdisp);
		if (cache) url = HTTPTool.append(url, "cache=true");
		return thumbnail ? HTTPTool.append(url, "thumbnail=true") : url;
	}

	/**
	 * Data URL
	 * @param mime MIME type
	 * @param data Data
	 * @return data:mime;base64,...
	 */
	public static String getDataURL(String mime, byte[] data) {
		return "data:" + (Tool.isEmpty(mime) ? "application/octet-stream" : mime) + ";base64," + (data == null ? "" : Base64.getEncoder().encodeToString(data));
	}

	/**
	 * Direct access URL (main page opening the record form or the list)
	 * @param obj Object
	 * @param asForm Form of the current record, otherwise list
	 * @return Full URL
	 */
	public static String getDirectURL(ObjectDB obj, boolean asForm) {
		String direct = asForm ? getFormURL(obj.getName(), null, obj.getRowId(), null) : getListURL(obj.getName(), null, null);
		String ctx = obj.getGrant() != null ? obj.getGrant().getContextURL() : null;
		String cp = getRoot();
		if (Tool.isEmpty(ctx)) ctx = cp;
		if (ctx.endsWith("/")) ctx = ctx.substring(0, ctx.length() - 1);
		// The direct parameter is context relative, the main URL is built on the full context URL
		String main = ctx + getUIRoot().substring(cp.length());
		return param(main, "direct", direct);
	}

	/**
	 * Google static map URL
	 * @param lat Latitude
	 * @param lng Longitude
	 * @param zoom Zoom (0 for default)
	 * @param width Width in pixel
	 * @param height Height in pixel
	 * @param label Marker label (optional)
	 * @param color Marker color (optional)
	 * @return URL
	 */
	public static String getMapURL(Float lat, Float lng, int zoom, int width, int height, String label, String color) {
		String pos = lat + "," + lng;
		String url = GMapTool.getStaticMapURL((String)null);
		url = HTTPTool.append(url, "center=" + pos + "&zoom=" + (zoom > 0 ? zoom : 14) + "&size=" + (width > 0 ? width : 300) + "x" + (height > 0 ? height : 200));
		String marker = (Tool.isEmpty(color) ? "" : "color:" + color + "|") + (Tool.isEmpty(label) ? "" : "label:" + label + "|") + pos;
		return HTTPTool.append(url, "markers=" + HTTPTool.encode(marker));
	}

	// Icons and resources

	/**
	 * Icon URL (icon resource or static icon served by the resource servlet)
	 * @param g Grant
	 * @param code Icon code (e.g. "save", "lang/fr", "img/x")
	 * @return URL, empty for an empty code
	 */
	public static String getIconURL(Grant g, String code) {
		if (Tool.isEmpty(code)) return "";
		if (code.startsWith("/") || code.startsWith("data:") || FULL_URL.matcher(code).matches()) return code;
		return getRoot() + "/resource?type=ICO&code=" + HTTPTool.encode(code);
	}

	/**
	 * Compatible icon: a legacy icon path (".../icon/xxx.png") or a code gives the icon code
	 * @param g Grant
	 * @param icon Icon path or code
	 * @param def Default code
	 * @return Icon code
	 */
	public static String compatIcon(Grant g, String icon, String def) {
		if (Tool.isEmpty(icon)) return def;
		int i = icon.lastIndexOf("/icon/");
		if (i >= 0) icon = icon.substring(i + 6);
		int j = icon.lastIndexOf('.');
		if (j > 0 && i >= 0) icon = icon.substring(0, j);
		return icon;
	}

	private static String resourceURL(String type, String code, String objectClass, String objectId) {
		String url = getRoot() + "/resource?type=" + type + "&code=" + HTTPTool.encode(code);
		url = param(url, "object", objectClass);
		return param(url, "objid", objectId);
	}

	/** Disposition resource URL (no object class nor id) */
	private static String grantResourceURL(Grant g, String type, String code) {
		return objectResourceURL(g, type, code, null, null);
	}

	private static String objectResourceURL(Grant g, String type, String code, String objectClass, String objectId) {
		if (g == null || Tool.isEmpty(code)) return null;
		Resource r = g.getResource(type, code, objectClass, objectId);
		return r == null ? null : resourceURL(type, code, objectClass, objectId);
	}

	/** Image resource URL or null */
	public static String getResourceImageURL(Grant g, String code) { return grantResourceURL(g, "IMG", code); }
	/** Image resource URL or default */
	public static String getResourceImageURL(Grant g, String code, String def) { String u = getResourceImageURL(g, code); return u == null ? def : u; }
	/** Icon URL (the resource servlet serves an icon that is no resource from the icon sets and static icons), null without code */
	public static String getResourceIconURL(Grant g, String code) { return Tool.isEmpty(code) ? null : getIconURL(g, code); }
	/** Icon resource URL or default */
	public static String getResourceIconURL(Grant g, String code, String def) { String u = grantResourceURL(g, "ICO", code); return u == null ? def : u; }
	/** JS resource URL or null */
	public static String getResourceJSURL(Grant g, String code) { return grantResourceURL(g, "JS", code); }
	/** CSS resource URL or null */
	public static String getResourceCSSURL(Grant g, String code) { return grantResourceURL(g, "CSS", code); }
	/** CSS resource URL or default */
	public static String getResourceCSSURL(Grant g, String code, String def) { String u = getResourceCSSURL(g, code); return u == null ? def : u; }
	/** HTML resource URL or null */
	public static String getResourceHTMLURL(Grant g, String code) { return grantResourceURL(g, "HTML", code); }
	/** Markdown resource URL or null */
	public static String getResourceMarkdownURL(Grant g, String code) { return grantResourceURL(g, "MD", code); }
	/** PDF resource URL or null */
	public static String getResourcePDFURL(Grant g, String code) { return grantResourceURL(g, "PDF", code); }

	private static String objRes(ObjectDB o, String type, String code) {
		return o == null ? null : objectResourceURL(o.getGrant(), type, code, "ObjectInternal", o.getId());
	}

	/** Object image resource URL or null */
	public static String getResourceImageURL(ObjectDB o, String code) { return objRes(o, "IMG", code); }
	/** Object icon resource URL or null */
	public static String getResourceIconURL(ObjectDB o, String code) { return objRes(o, "ICO", code); }
	/** Object JS resource URL or null */
	public static String getResourceJSURL(ObjectDB o, String code) { return objRes(o, "JS", code); }
	/** Object CSS resource URL or null */
	public static String getResourceCSSURL(ObjectDB o, String code) { return objRes(o, "CSS", code); }
	/** Object HTML resource URL or null */
	public static String getResourceHTMLURL(ObjectDB o, String code) { return objRes(o, "HTML", code); }
	/** Object Markdown resource URL or null */
	public static String getResourceMarkdownURL(ObjectDB o, String code) { return objRes(o, "MD", code); }
	/** Object PDF resource URL or null */
	public static String getResourcePDFURL(ObjectDB o, String code) { return objRes(o, "PDF", code); }

	/**
	 * External object resource URL
	 * @param ext External object
	 * @param type Resource type
	 * @param code Resource code
	 * @param def Default when there is no such resource
	 * @return URL
	 */
	public static String getResourceURL(ExternalObject ext, String type, String code, String def) {
		String u = objectResourceURL(ext.getGrant(), type, code, "ObjectExternal", ext.getId());
		return u == null ? def : u;
	}
	/** External object HTML resource URL or null */
	public static String getResourceHTMLURL(ExternalObject ext, String code) { return getResourceURL(ext, "HTML", code, null); }
	/** External object JS resource URL or null */
	public static String getResourceJSURL(ExternalObject ext, String code) { return getResourceURL(ext, "JS", code, null); }
	/** External object CSS resource URL or null */
	public static String getResourceCSSURL(ExternalObject ext, String code) { return getResourceURL(ext, "CSS", code, null); }
	/** External object PDF resource URL or null */
	public static String getResourcePDFURL(ExternalObject ext, String code) { return getResourceURL(ext, "PDF", code, null); }

	/** Resource content or null (no grant, no such resource) */
	private static byte[] resourceContent(Grant g, String type, String code, String objectClass, String objectId) {
		Resource r = g == null ? null : g.getResource(type, code, objectClass, objectId);
		return r == null ? null : r.getDocumentContent(g);
	}

	/**
	 * External object resource content
	 * @param ext External object
	 * @param type Type
	 * @param code Code
	 * @return Content or null
	 */
	public static byte[] getResourceContent(ExternalObject ext, String type, String code) {
		return resourceContent(ext.getGrant(), type, code, "ObjectExternal", ext.getId());
	}
	/** External object HTML resource content or null */
	public static String getResourceHTMLContent(ExternalObject ext, String code) { return Tool.toString(getResourceContent(ext, "HTML", code)); }
	/** External object JS resource content or null */
	public static String getResourceJSContent(ExternalObject ext, String code) { return Tool.toString(getResourceContent(ext, "JS", code)); }
	/** External object CSS resource content or null */
	public static String getResourceCSSContent(ExternalObject ext, String code) { return Tool.toString(getResourceContent(ext, "CSS", code)); }
	/** External object PDF resource content or null */
	public static byte[] getResourcePDFContent(ExternalObject ext, String code) { return getResourceContent(ext, "PDF", code); }
	/** Disposition HTML resource content or null */
	public static String getResourceHTMLContent(Grant g, String code) { return Tool.toString(resourceContent(g, "HTML", code, null, null)); }
	/** Object HTML resource content or null */
	public static String getResourceHTMLContent(ObjectDB o, String code) { return o == null ? null : Tool.toString(resourceContent(o.getGrant(), "HTML", code, "ObjectInternal", o.getId())); }

	// ------------------------------------------------------------------
	// URL statements and URL helpers
	// ------------------------------------------------------------------

	/** Redirect statement returned by a display or an action */
	public static String redirectStatement(String url) {
		return REDIRECT_PREFIX + nvl(url);
	}

	/** Is it a redirect statement? */
	public static boolean isRedirectStatement(String s) {
		return s != null && s.startsWith(REDIRECT_PREFIX);
	}

	/** URL of a redirect statement */
	public static String getURLFromRedirectStatement(String s) {
		return isRedirectStatement(s) ? s.substring(REDIRECT_PREFIX.length()) : s;
	}

	/** Javascript statement used as URL */
	public static String javascriptStatement(String js) {
		return JAVASCRIPT_PREFIX + nvl(js);
	}

	/** Is it a javascript statement? */
	public static boolean isJavascriptStatement(String s) {
		return s != null && s.trim().toLowerCase().startsWith(JAVASCRIPT_PREFIX);
	}

	/** Script of a javascript statement */
	public static String getScriptFromJavascriptStatement(String s) {
		return isJavascriptStatement(s) ? s.trim().substring(JAVASCRIPT_PREFIX.length()) : s;
	}

	/** Javascript redirecting the page */
	public static String redirectJS(String url) {
		return "document.location.replace('" + Tool.toJS(url) + "');";
	}

	private static final Pattern HREF = Pattern.compile("(?is)<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']*)[\"'].*");
	private static final Pattern TARGET = Pattern.compile("(?is)<a\\s[^>]*?target\\s*=\\s*[\"']([^\"']*)[\"'].*");

	/**
	 * Link of a URL definition: a plain URL or an anchor tag &lt;a href="..." target="..."&gt;
	 * @param url URL definition
	 * @return URL
	 */
	public static String extractHref(String url) {
		if (url == null) return null;
		Matcher m = HREF.matcher(url.trim());
		return m.matches() ? m.group(1) : url;
	}

	/**
	 * Target of a URL definition (anchor tag target or the default work target)
	 * @param url URL definition
	 * @return Target
	 */
	public static String extractTarget(String url) {
		if (url != null) {
			Matcher m = TARGET.matcher(url.trim());
			if (m.matches() && m.group(1).length() > 0) return m.group(1);
		}
		return DEFAULT_TARGET;
	}

	/**
	 * URL of a URL definition with the context parameters appended (not on javascript statements)
	 * @param url URL definition
	 * @param contextParams Context parameters
	 * @return URL
	 */
	public static String extractURL(String url, String contextParams) {
		String u = extractHref(url);
		if (u == null || isJavascriptStatement(u)) return u;
		return HTTPTool.append(u, contextParams);
	}

	/**
	 * Frame javascript expression of a target zone code
	 * @param zone Zone code (_top, _blank, _parent, _self, _work or a frame name)
	 * @return Javascript expression
	 */
	public static String getFrameFromZoneCode(String zone) {
		if (Tool.isEmpty(zone) || "_top".equals(zone)) return "getTop()";
		if ("_parent".equals(zone)) return "window.parent";
		if ("_self".equals(zone)) return "window";
		if ("_blank".equals(zone)) return "'_blank'";
		if (zone.startsWith("frame")) return "getTop()." + zone;
		return "getTop().frame" + (zone.startsWith("_") ? zone : "_" + zone);
	}

	private static final Pattern URL_TAG = Pattern.compile("\\[(HOMEURL|ROOT|UIROOT|EXTOBJECTURL:([^\\]]*)|EXTOBJECTPUBLICURL:([^\\]]*)|CONTENTURL:([^\\]]*)|ICONURL:([^\\]]*)|IMAGEURL:([^\\]]*))\\]");

	/**
	 * Replace URL tags ([HOMEURL], [ROOT], [UIROOT], [EXTOBJECTURL:name], [EXTOBJECTPUBLICURL:name],
	 * [CONTENTURL:file], [ICONURL:code], [IMAGEURL:code]) in a text
	 * @param g Grant
	 * @param text Text
	 * @return Text with URLs
	 */
	public static String prepareURLs(Grant g, String text) {
		if (Tool.isEmpty(text) || text.indexOf('[') < 0) return text;
		Matcher m = URL_TAG.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String tag = m.group(1), url;
			if ("HOMEURL".equals(tag)) url = getHomeURL();
			else if ("ROOT".equals(tag)) url = getRoot();
			else if ("UIROOT".equals(tag)) url = getUIRoot();
			else if (m.group(2) != null) url = getExternalObjectURL(m.group(2));
			else if (m.group(3) != null) url = getPublicExternalObjectURL(m.group(3));
			else if (m.group(4) != null) url = getStaticContentURL(m.group(4));
			else if (m.group(5) != null) url = getIconURL(g, m.group(5));
			else url = getResourceImageURL(g, m.group(6), "");
			m.appendReplacement(sb, Matcher.quoteReplacement(url));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// ------------------------------------------------------------------
	// Element ids
	// ------------------------------------------------------------------

	/** Form id (f_<form>, the id the pages' scripts submit) */
	public static String getFormId(String formName) { return Tool.isEmpty(formName) ? "form" : "f_" + formName; }
	/** Input id */
	public static String getFormInputId(String formName, String name) { return id(formName, "", name); }
	/** Button id */
	public static String getFormButtonId(String formName, String name) { return id(formName, "btn_", name); }
	/** State transition button id */
	public static String getFormButtonTransitionId(String formName, String name) { return id(formName, "btnt_", name); }
	/** Link id */
	public static String getFormLinkId(String formName, String name) { return id(formName, "lnk_", name); }
	/** Area id */
	public static String getFormAreaId(String formName, String name) { return id(formName, "area_", name); }
	/** Div id */
	public static String getFormDivId(String formName, String name) { return id(formName, "div_", name); }
	/** Table cell id */
	public static String getFormCellId(String formName, String name) { return id(formName, "cell_", name); }
	/** Table row id */
	public static String getFormRowId(String formName, String name) { return id(formName, "row_", name); }
	/** Popup id */
	public static String getFormPopupId(String formName, String name) { return id(formName, "popup_", name); }

	// ------------------------------------------------------------------
	// Scripts and styles
	// ------------------------------------------------------------------

	/** Inline script block */
	public static String jsBlock(String js) {
		if (Tool.isEmpty(js)) return "";
		return "<script type=\"text/javascript\">\n" + js + "\n</script>\n";
	}

	/** Script run once the page is loaded */
	public static String jsOnload(String js) {
		return "onload_functions.push(function() { " + nvl(js) + " });";
	}

	/** Script include */
	public static String jsInclude(String url) {
		return jsInclude(url, null);
	}

	/** Script include with encoding */
	public static String jsInclude(String url, String encoding) {
		if (Tool.isEmpty(url)) return "";
		return "<script type=\"text/javascript\" src=\"" + url + "\"" + attr("charset", encoding) + "></script>\n";
	}

	/** Script includes */
	public static String jsIncludes(String[] urls) {
		return jsIncludes(urls, null);
	}

	/** Script includes with encoding */
	public static String jsIncludes(String[] urls, String encoding) {
		return includes(urls, encoding, HTMLTool::jsInclude);
	}

	/** Include tags of URLs, one per URL */
	private static String includes(String[] urls, String encoding, java.util.function.BinaryOperator<String> include) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; urls != null && i < urls.length; i++) s.append(include.apply(urls[i], encoding));
		return s.toString();
	}

	/** Inline style block */
	public static String cssBlock(String css) {
		if (Tool.isEmpty(css)) return "";
		return "<style type=\"text/css\">\n" + css + "\n</style>\n";
	}

	/** Stylesheet include */
	public static String cssInclude(String url) {
		return cssInclude(url, null);
	}

	/** Stylesheet include with encoding */
	public static String cssInclude(String url, String encoding) {
		if (Tool.isEmpty(url)) return "";
		return "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + url + "\"" + attr("charset", encoding) + "/>\n";
	}

	/** Stylesheet includes */
	public static String cssIncludes(String[] urls) {
		return cssIncludes(urls, null);
	}

	/** Stylesheet includes with encoding */
	public static String cssIncludes(String[] urls, String encoding) {
		return includes(urls, encoding, HTMLTool::cssInclude);
	}

	/**
	 * Constants of the client scripts
	 * @return Javascript
	 */
	public static String jsConstants() {
		return "var Lanvono = window.Lanvono || {};\n" +
			"window.Lanvono = Lanvono;\n" +
			"Lanvono.REDIRECT_PREFIX = \"" + REDIRECT_PREFIX + "\";\n" +
			"Lanvono.JAVASCRIPT_PREFIX = \"" + JAVASCRIPT_PREFIX + "\";\n" +
			"Lanvono.DEFAULT_TARGET = \"" + DEFAULT_TARGET + "\";\n" +
			"var onload_functions = window.onload_functions || [];\n";
	}

	/**
	 * Global variables of the client scripts for a grant
	 * @param g Grant
	 * @return Javascript
	 */
	public static String jsGlobals(Grant g) {
		StringBuilder s = new StringBuilder();
		s.append("var Lanvono = window.Lanvono || {};\n");
		s.append("window.Lanvono = Lanvono;\n");
		s.append("Lanvono.ROOT = \"").append(Tool.toJS(getRoot())).append("\";\n");
		s.append("Lanvono.UI_ROOT = \"").append(Tool.toJS(getUIRoot())).append("\";\n");
		if (g != null) {
			s.append("Lanvono.LOGIN = \"").append(Tool.toJS(g.getLogin())).append("\";\n");
			s.append("Lanvono.LANG = \"").append(Tool.toJS(g.getLang())).append("\";\n");
			s.append("Lanvono.DISPOSITION = \"").append(Tool.toJS(g.getDisposition())).append("\";\n");
			s.append("Lanvono.PUBLIC = ").append(g.isPublic()).append(";\n");
		}
		return s.toString();
	}

	/**
	 * Translated texts for the client scripts
	 * @param g Grant
	 * @param codes Text codes (null for all texts)
	 * @return Javascript
	 */
	public static String jsTexts(Grant g, String[] codes) {
		org.json.JSONObject t = new org.json.JSONObject();
		java.util.Map<String, String> texts = g == null ? null : g.getText();
		if (texts != null) {
			if (codes == null) {
				for (java.util.Map.Entry<String, String> e : texts.entrySet()) t.put(e.getKey(), e.getValue());
			} else {
				for (String c : codes) t.put(c, g.T(c));
			}
		}
		return "var Lanvono = window.Lanvono || {};\nLanvono.TEXTS = " + t.toString() + ";\n";
	}

	// Platform scripts (served by the web application)

	/** Core script (constants, globals and texts), one URL per grant login and language as the browser caches it */
	public static String coreJS(Grant g) {
		return getRoot() + "/scripts/core.js" + (g != null && !Tool.isEmpty(g.getLang()) ? "?lang=" + HTTPTool.encode(g.getLang()) + "&login=" + HTTPTool.encode(g.getLogin()) : "");
	}

	/** Tools script */
	public static String toolsJS() { return getRoot() + "/scripts/tools.js"; }

	/** Ajax scripts (jQuery then the ajax services, or the bundle) */
	public static String[] ajaxJS(boolean bundle) {
		return bundle
			? new String[] { getRoot() + "/scripts/jquery/jquery.js", getRoot() + "/scripts/ajax/bundle.js" }
			: new String[] { getRoot() + "/scripts/jquery/jquery.js", getRoot() + "/scripts/ajax/ajax.js", getRoot() + "/scripts/ajax/services.js" };
	}

	/** UI scripts */
	public static String[] uiJS() {
		return new String[] { getRoot() + "/scripts/ui/ui.js", getRoot() + "/scripts/ui/engine.js", getRoot() + "/scripts/ui/pages.js" };
	}

	/** UI tools script */
	public static String uiToolsJS() { return getRoot() + "/scripts/ui/tools.js"; }

	/** UI tools stylesheet */
	public static String uiToolsCSS() { return getRoot() + "/scripts/ui/tools.css"; }

	/** Completion script */
	public static String completionJS() { return getRoot() + "/scripts/completion.js"; }

	/** Modeler scripts */
	public static String[] modelerJS() {
		return new String[] { getRoot() + "/scripts/modeler/modeler.js" };
	}

	/** Modeler stylesheets (with the MODELER_STYLES resource if any) */
	public static String[] modelerCSS(Grant g) {
		String res = getResourceCSSURL(g, "MODELER_STYLES");
		return res == null ? new String[] { getRoot() + "/scripts/modeler/modeler.css" }
			: new String[] { getRoot() + "/scripts/modeler/modeler.css", res };
	}

	/** Application stylesheets for a grant (base styles, compiled theme of the home view, disposition STYLES resource) */
	public static String[] applicationCSS(Grant g) {
		String res = getResourceCSSURL(g, "STYLES");
		// The resource servlet answers CSS THEME with the styles of the user's home view
		String theme = g.getHome() != null && g.getHome().getStyles() != null ? resourceURL("CSS", "THEME", null, null) : null;
		return java.util.stream.Stream.of(getRoot() + "/styles/ui.css", theme, res).filter(java.util.Objects::nonNull).toArray(String[]::new);
	}

	/** Place map includes */
	public static String placeMapIncludes() {
		return jsIncludes(gmapJS());
	}

	/** IE compatibility includes (none are needed by current browsers) */
	public static String winIEIncludes(boolean ie) {
		return ie ? "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"/>\n" : "";
	}

	/** Warning for old Internet Explorer versions (conditional comment) */
	public static String winIEWarning() {
		return "<!--[if lt IE 9]><div class=\"iewarning\">This browser is not supported, please use a recent browser.</div><![endif]-->";
	}

	// Third-party libraries (webjars)

	/** Bootstrap stylesheets */
	public static String[] bootstrapCSS(String theme, boolean datetimepicker) {
		String r = getRoot() + BOOTSTRAP + "/css/";
		return Tool.isEmpty(theme) ? new String[] { r + "bootstrap.min.css" }
			: "theme".equals(theme) ? new String[] { r + "bootstrap.min.css", r + "bootstrap-theme.min.css" }
			: new String[] { r + "bootstrap.min.css", theme };
	}

	/** Bootstrap scripts */
	public static String[] bootstrapJS(boolean datetimepicker, String lang) {
		return new String[] { getRoot() + BOOTSTRAP + "/js/bootstrap.min.js" };
	}

	/** Ace editor script */
	public static String[] aceJS() {
		return new String[] { getRoot() + ACE + "/ace.js", getRoot() + ACE + "/ext-language_tools.js" };
	}

	/** Chart.js script */
	public static String[] chartJS() {
		return new String[] { getRoot() + CHARTJS + "/Chart.bundle.min.js", getRoot() + "/scripts/charts.js" };
	}

	/** Full calendar stylesheet */
	public static String[] fullcalendarCSS() {
		return new String[] { getRoot() + FULLCALENDAR + "/fullcalendar.min.css" };
	}

	/** Full calendar script */
	public static String[] fullcalendarJS() {
		return fullcalendarJS(null);
	}

	/** Full calendar script with its locale */
	public static String[] fullcalendarJS(String lang) {
		String r = getRoot() + FULLCALENDAR;
		String loc = calendarLocale(lang);
		String m = getRoot() + MOMENT;
		return loc == null ? new String[] { m, r + "/fullcalendar.min.js" }
			: new String[] { m, r + "/fullcalendar.min.js", r + "/locale/" + loc + ".js" };
	}

	/** Locale file name of fullcalendar for a platform language (null for English, the built-in one) */
	private static String calendarLocale(String lang) {
		if (Tool.isEmpty(lang)) return null;
		String l = Tool.getLocale(lang).getLanguage();
		return Tool.isEmpty(l) || "en".equals(l) ? null : l;
	}

	/** jqPlot stylesheet */
	public static String[] jqplotCSS() {
		return new String[] { getRoot() + JQPLOT + "/jquery.jqplot.min.css" };
	}

	/** jqPlot scripts and plugins */
	public static String[] jqplotJS() {
		String r = getRoot() + JQPLOT;
		return new String[] { r + "/jquery.jqplot.min.js",
			r + "/plugins/jqplot.barRenderer.min.js", r + "/plugins/jqplot.pieRenderer.min.js",
			r + "/plugins/jqplot.categoryAxisRenderer.min.js", r + "/plugins/jqplot.dateAxisRenderer.min.js",
			r + "/plugins/jqplot.canvasTextRenderer.min.js", r + "/plugins/jqplot.pointLabels.min.js",
			r + "/plugins/jqplot.highlighter.min.js" };
	}

	/** Highlight.js stylesheet */
	public static String highlightCSS() { return getRoot() + HIGHLIGHT + "/styles/github.min.css"; }

	/** Highlight.js script */
	public static String highlightJS() { return getRoot() + HIGHLIGHT + "/highlight.min.js"; }

	/** Markdown stylesheets (code highlighting) */
	public static String[] markdownCSS() {
		return new String[] { highlightCSS() };
	}

	/** Markdown scripts (parser and code highlighting) */
	public static String[] markdownJS() {
		return new String[] { getRoot() + MARKED + "/marked.min.js", highlightJS() };
	}

	/** Mustache script */
	public static String[] mustacheJS() {
		return new String[] { getRoot() + MUSTACHE + "/mustache.min.js" };
	}

	/** HTML editor stylesheets */
	public static String[] htmleditorCSS() {
		return new String[] { getRoot() + TINYMCE + "/skins/lightgray/skin.min.css" };
	}

	/** HTML editor scripts */
	public static String[] htmleditorJS() {
		return new String[] { getRoot() + TINYMCE + "/tinymce.min.js" };
	}

	/** Google maps script (with the platform API key) */
	public static String[] gmapJS() {
		return new String[] { GMapTool.getJSURL((String)null) };
	}

	// Minification and LESS

	/**
	 * Compile LESS to CSS (compressed). Errors are logged and give an empty CSS.
	 * @param less LESS source
	 * @return CSS
	 */
	public static String lessToCss(String less) {
		try {
			return compileLess(less);
		} catch (Less4jException e) {
			AppLog.error(HTMLTool.class, "lessToCss", "LESS compilation error: " + e.getMessage(), e, null);
			return "";
		}
	}

	private static String compileLess(String less) throws Less4jException {
		LessCompiler.Configuration conf = new LessCompiler.Configuration();
		conf.setCompressing(true);
		return new ThreadUnsafeLessCompiler().compile(nvl(less), conf).getCss();
	}

	/**
	 * Minify CSS. Errors are logged and give the CSS unchanged.
	 * @param css CSS
	 * @return Minified CSS
	 */
	public static String cssMinify(String css) {
		try {
			return compileLess(css);
		} catch (Less4jException e) {
			AppLog.error(HTMLTool.class, "cssMinify", "CSS minification error: " + e.getMessage(), e, null);
			return css;
		}
	}

	/**
	 * Minify Javascript: removes comments (except /*! ones), leading and trailing blanks and blank lines,
	 * leaving strings, template literals and regular expressions untouched
	 * @param js Javascript
	 * @return Minified javascript
	 */
	public static String jsMinify(String js) {
		if (js == null) return null;
		StringBuilder out = new StringBuilder(js.length());
		int n = js.length();
		char last = 0; // last significant character written
		for (int i = 0; i < n; i++) {
			char c = js.charAt(i);
			char next = i + 1 < n ? js.charAt(i + 1) : 0;
			if (c == '"' || c == '\'' || c == '`') {
				int j = i + 1;
				while (j < n && js.charAt(j) != c) { if (js.charAt(j) == '\\') j++; j++; }
				out.append(js, i, Math.min(j + 1, n));
				i = j; last = c;
			} else if (c == '/' && next == '*' && !(i + 2 < n && js.charAt(i + 2) == '!')) {
				int j = js.indexOf("*/", i + 2);
				i = j < 0 ? n : j + 1;
			} else if (c == '/' && next == '/') {
				int j = js.indexOf('\n', i);
				i = (j < 0 ? n : j) - 1;
			} else if (c == '/' && (last == 0 || "(,=:[!&|?{};+-*%<>~^".indexOf(last) >= 0 || last == '\n')) {
				// Regular expression literal
				int j = i + 1;
				boolean cls = false;
				while (j < n && js.charAt(j) != '\n' && (cls || js.charAt(j) != '/')) {
					char d = js.charAt(j);
					if (d == '\\') j++; else if (d == '[') cls = true; else if (d == ']') cls = false;
					j++;
				}
				out.append(js, i, Math.min(j + 1, n));
				i = j; last = '/';
			} else if (c == '\n' || c == '\r') {
				// Trim trailing blanks and skip blank lines
				int k = out.length();
				while (k > 0 && (out.charAt(k - 1) == ' ' || out.charAt(k - 1) == '\t')) k--;
				out.setLength(k);
				if (k > 0 && out.charAt(k - 1) != '\n') { out.append('\n'); last = '\n'; }
			} else if ((c == ' ' || c == '\t') && (out.length() == 0 || out.charAt(out.length() - 1) == '\n'
					|| out.charAt(out.length() - 1) == ' ')) {
				// Leading or repeated blank
			} else {
				out.append(c == '\t' ? ' ' : c);
				if (c != ' ' && c != '\t') last = c;
			}
		}
		int k = out.length();
		while (k > 0 && Character.isWhitespace(out.charAt(k - 1))) k--;
		out.setLength(k);
		return out.toString();
	}

	// ------------------------------------------------------------------
	// Text helpers
	// ------------------------------------------------------------------

	/** Escapes a value for a double-quoted HTML attribute */
	private static String q(String s) {
		return Tool.toHTML(s);
	}

	private static final Pattern SCRIPT_STYLE = Pattern.compile("(?is)<(script|style)[^>]*>.*?</\\1\\s*>");
	private static final Pattern BR = Pattern.compile("(?i)<br\\s*/?>");
	private static final Pattern BLOCK_END = Pattern.compile("(?i)</(p|div|li|tr|h[1-6])\\s*>");
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	private static final Pattern CHAR_REF = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

	/**
	 * Plain text of an HTML text: tags removed, line breaks kept, entities decoded
	 * @param html HTML
	 * @return Text
	 */
	public static String toPlainText(String html) {
		if (html == null) return null;
		String t = SCRIPT_STYLE.matcher(html).replaceAll("");
		t = BLOCK_END.matcher(BR.matcher(t).replaceAll("\n")).replaceAll("\n");
		t = TAG.matcher(t).replaceAll("");
		t = t.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'");
		Matcher m = CHAR_REF.matcher(t);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int cp = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
			m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(cp))));
		}
		m.appendTail(sb);
		return sb.toString().replace("&amp;", "&").trim();
	}

	/**
	 * Readable filters of an object ("Label: filter" for each filtered field)
	 * @param obj Object
	 * @param sep Separator (", " when null)
	 * @return HTML text, empty without filter
	 */
	public static String filterString(ObjectDB obj, String sep) {
		if (obj == null) return "";
		if (sep == null) sep = ", ";
		StringBuilder s = new StringBuilder();
		for (com.lanvono.util.ObjectField f : obj.getFields()) {
			if (!f.isFiltered()) continue;
			String v = f.getFilter();
			if (Tool.isEmpty(v) || "%".equals(v)) {
				String min = f.getFilterDateMin(), max = f.getFilterDateMax();
				v = (Tool.isEmpty(min) || "%".equals(min) ? "" : min) + " .. " + (Tool.isEmpty(max) || "%".equals(max) ? "" : max);
			}
			else if ("isnull".equalsIgnoreCase(v)) v = obj.getGrant().T("NULL"); // the search's choices (empty), (not empty)
			else if ("isnotnull".equalsIgnoreCase(v)) v = obj.getGrant().T("NOTNULL");
			if (s.length() > 0) s.append(sep);
			s.append(Tool.toHTML(f.getDisplay())).append(": ").append(Tool.toHTML(v));
		}
		return s.toString();
	}

	// ------------------------------------------------------------------
	// Messages
	// ------------------------------------------------------------------

	/**
	 * Message box
	 * @param level Level (Message.LEVEL_*: T, I, W, E, F)
	 * @param msg Message, HTML as it is (messages carry blocks such as Script's &lt;pre&gt;; callers escape the texts, as ObjectSearch does)
	 * @param g Grant
	 * @return HTML
	 */
	public static String message(char level, String msg, Grant g) {
		String cls, icon;
		switch (level) {
		case 'I': cls = "msginfo"; icon = "info"; break;
		case 'W': cls = "msgwarning"; icon = "warning"; break;
		case 'E': cls = "msgerror"; icon = "error"; break;
		case 'F': cls = "msgfatal"; icon = "fatal"; break;
		default: cls = "msgtext"; icon = null;
		}
		return "<div class=\"msg " + cls + "\">" + (icon == null ? "" : "<img class=\"icon\" src=\"" + getIconURL(g, icon) + "\"/>")
			+ "<span>" + nvl(msg) + "</span></div>";
	}

	/** Text message */
	public static String text(String msg, Grant g) { return message('T', msg, g); }
	/** Information message */
	public static String info(String msg, Grant g) { return message('I', msg, g); }
	/** Warning message */
	public static String warning(String msg, Grant g) { return message('W', msg, g); }
	/** Error message */
	public static String error(String msg, Grant g) { return message('E', msg, g); }
	/** Fatal error message */
	public static String fatal(String msg, Grant g) { return message('F', msg, g); }

	/** Help box (HTML content) */
	public static String help(String html) {
		return "<div class=\"help\">" + nvl(html) + "</div>";
	}

	// ------------------------------------------------------------------
	// Pages
	// ------------------------------------------------------------------

	/**
	 * Page head includes
	 * @param g Grant
	 * @param disp Disposition
	 * @param std Bootstrap
	 * @param calend Calendar
	 * @param calc Calculator
	 * @param color Color picker
	 * @param htmledit HTML editor
	 * @param undoredo Undo/redo
	 * @param treeview Tree view
	 * @param modeler Modeler
	 * @param completion Completion
	 * @param charts Charts
	 * @param head Extra head HTML
	 * @param extracss Extra CSS URLs
	 * @param extrajs Extra JS URLs
	 * @param cls Page CSS class
	 * @return HTML
	 */
	public static String pageIncludes(Grant g, String disp, boolean std, boolean calend, boolean calc, boolean color, boolean htmledit,
			boolean undoredo, boolean treeview, boolean modeler, boolean completion, boolean charts,
			String head, String[] extracss, String[] extrajs, String cls) {
		String r = getRoot();
		String encoding = Globals.getPlatformEncoding();
		StringBuilder h = new StringBuilder();
		h.append("<meta charset=\"").append(q(encoding)).append("\"/>\n");
		h.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>\n");
		if (g != null) h.append("<link rel=\"icon\" href=\"").append(getFaviconURL(g)).append("\"/>\n");
		if (std) h.append(cssIncludes(bootstrapCSS(null, false)));
		if (g != null) h.append(cssIncludes(applicationCSS(g)));
		h.append(cssInclude(uiToolsCSS()));
		if (htmledit) h.append(cssIncludes(htmleditorCSS()));
		if (modeler) h.append(cssIncludes(modelerCSS(g)));
		h.append(jsIncludes(ajaxJS(true), encoding));
		h.append(jsInclude(coreJS(g), encoding));
		h.append(jsInclude(toolsJS(), encoding));
		h.append(jsIncludes(uiJS(), encoding));
		h.append(jsInclude(uiToolsJS(), encoding));
		if (std) h.append(jsIncludes(bootstrapJS(false, g == null ? null : g.getLang()), encoding));
		if (calend) h.append(jsInclude(r + "/scripts/calendar.js", encoding));
		if (calc) h.append(jsInclude(r + "/scripts/calculator.js", encoding));
		if (color) h.append(jsInclude(r + "/scripts/colorpicker.js", encoding));
		if (htmledit) h.append(jsIncludes(htmleditorJS(), encoding));
		if (undoredo) h.append(jsInclude(r + "/scripts/undoredo.js", encoding));
		if (treeview) h.append(jsInclude(r + "/scripts/treeview.js", encoding));
		if (modeler) h.append(jsIncludes(modelerJS(), encoding));
		if (completion) h.append(jsInclude(completionJS(), encoding));
		if (charts) h.append(jsIncludes(chartJS(), encoding));
		h.append(nvl(head));
		h.append(cssIncludes(extracss));
		h.append(jsIncludes(extrajs, encoding));
		return h.toString();
	}

	/**
	 * Open a page (doctype, head with includes and body)
	 * @return HTML
	 */
	public static String openPage(Grant g, String title, String disp, boolean std, boolean calend, boolean calc, boolean color,
			boolean htmledit, boolean undoredo, boolean treeview, boolean completion, boolean charts,
			String head, String[] extracss, String[] extrajs, String cls) {
		return "<!DOCTYPE html>\n<html" + (g != null && !Tool.isEmpty(g.getLang()) ? " lang=\"" + q(g.getLang()) + "\"" : "") + ">\n<head>\n"
			+ "<title>" + Tool.toHTML(title) + "</title>\n"
			+ pageIncludes(g, disp, std, calend, calc, color, htmledit, undoredo, treeview, false, completion, charts, head, extracss, extrajs, cls)
			+ "</head>\n<body" + attr("class", q(cls)) + ">\n";
	}

	/**
	 * Open a simple page (no platform scripts)
	 * @param title Title
	 * @param css CSS URLs
	 * @param js JS URLs
	 * @return HTML
	 */
	public static String openSimplePage(String title, String[] css, String[] js) {
		String encoding = Globals.getPlatformEncoding();
		return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"" + q(encoding) + "\"/>\n"
			+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>\n"
			+ "<title>" + Tool.toHTML(title) + "</title>\n"
			+ cssIncludes(css) + jsIncludes(js, encoding)
			+ "</head>\n<body>\n";
	}

	/** Close a page */
	public static String closePage() {
		return "</body>\n</html>\n";
	}

	/**
	 * Page title bar
	 * @param g Grant
	 * @param title Title (HTML)
	 * @param icon Icon code
	 * @param theme Theme of the title (a code such as search, link or help: the title's style class, no text)
	 * @param nav Navigation bar (HTML)
	 * @param buttons Buttons (HTML)
	 * @return HTML
	 */
	public static String title(Grant g, String title, String icon, String theme, String nav, String buttons) {
		StringBuilder h = new StringBuilder("<div class=\"ui_title" + (Tool.isEmpty(theme) ? "" : " ui_title_" + theme) + "\">");
		if (!Tool.isEmpty(nav)) h.append("<div class=\"ui_title_nav\">").append(nav).append("</div>");
		h.append("<div class=\"ui_title_main\">");
		if (!Tool.isEmpty(icon)) h.append("<img class=\"ui_title_icon\" src=\"").append(getIconURL(g, icon)).append("\"/>");
		h.append("<h1>").append(nvl(title)).append("</h1>");
		if (!Tool.isEmpty(buttons)) h.append(buttons);
		h.append("</div></div>");
		return h.toString();
	}

	/** Title buttons (empty ones are skipped) */
	public static String titleButtons(String[] buttons) {
		StringBuilder h = new StringBuilder();
		for (int i = 0; buttons != null && i < buttons.length; i++)
			if (!Tool.isEmpty(buttons[i])) h.append("<span class=\"ui_title_button\">").append(buttons[i]).append("</span>");
		return h.length() == 0 ? "" : "<div class=\"ui_title_buttons\">" + h + "</div>";
	}

	/** Bordered box */
	public static String border(String html) {
		return border(html, null, null, null);
	}

	/** Bordered box with an icon and a title */
	public static String border(String html, String icon, String title) {
		return border(html, icon, title, null);
	}

	/**
	 * Bordered box
	 * @param html Content
	 * @param icon Icon URL (optional)
	 * @param title Title (HTML, optional)
	 * @param cls Extra CSS class (optional)
	 * @return HTML
	 */
	public static String border(String html, String icon, String title, String cls) {
		StringBuilder h = new StringBuilder("<div class=\"border" + (Tool.isEmpty(cls) ? "" : " " + cls) + "\">");
		if (!Tool.isEmpty(title) || !Tool.isEmpty(icon)) {
			h.append("<div class=\"bordertitle\">");
			if (!Tool.isEmpty(icon)) h.append("<img class=\"icon\" src=\"").append(icon).append("\"/>");
			h.append(nvl(title)).append("</div>");
		}
		return h.append(nvl(html)).append("</div>").toString();
	}

	/** Open a bordered box */
	public static String openBorder() { return "<div class=\"border\">"; }

	/** Close a bordered box */
	public static String closeBorder() { return "</div>"; }

	/**
	 * Tab header
	 * @param cls Class suffix ("_form" for the current tab, "_form_off" for the others)
	 * @param icon Icon URL (optional)
	 * @param title Title (HTML)
	 * @return HTML
	 */
	public static String tab(String cls, String icon, String title) {
		return "<div class=\"tab" + nvl(cls) + "\">" + (Tool.isEmpty(icon) ? "" : "<img class=\"icon\" src=\"" + icon + "\"/>") + nvl(title) + "</div>";
	}

	/**
	 * Tab header of a panel
	 * @param tabId Tab id
	 * @param cls Class suffix ("" for the current tab, "_off" for the others)
	 * @param icon Icon URL (optional)
	 * @param label Label (HTML)
	 * @param help Tooltip (optional)
	 * @param visible Visible
	 * @param js Click script
	 * @return HTML
	 */
	public static String tab(String tabId, String cls, String icon, String label, String help, boolean visible, String js) {
		return "<div id=\"" + q(tabId) + "_tab\" class=\"ptr tab" + q(nvl(cls)) + "\"" + attr("title", q(help))
			+ (visible ? "" : " style=\"display: none;\"") + attr("onclick", q(js)) + ">"
			+ (Tool.isEmpty(icon) ? "" : "<img class=\"icon\" src=\"" + q(icon) + "\"/>") + nvl(label) + "</div>";
	}

	/** Extended tab header of a panel (class suffix "_ext" or "_ext_off") */
	public static String tabExt(String tabId, String cls, String icon, String label, String help, boolean visible, String js) {
		return tab(tabId, cls, icon, label, help, visible, js);
	}

	/**
	 * Expandable text: the short text is shown, a click runs a script loading the full text
	 * @param g Grant
	 * @param formName Form name
	 * @param name Name (the block id is the form div id of this name)
	 * @param content Short content (HTML)
	 * @param cls Short content CSS class (optional)
	 * @param full Full content (HTML, optional)
	 * @param fullCls Full content CSS class (optional)
	 * @param js Expansion script (optional)
	 * @param title Tooltip (optional)
	 * @param delay Automatic expansion delay on hover in ms (0 for none)
	 * @param height Maximum height in pixel (0 for none)
	 * @return HTML
	 */
	public static String expandableArea(Grant g, String formName, String name, String content, String cls, String full, String fullCls,
			String js, String title, int delay, int height) {
		String id = getFormDivId(formName, name);
		String tip = title != null ? title : g == null ? null : g.T("MORE");
		return "<div id=\"" + q(id) + "\" class=\"expandable\"" + (delay > 0 ? " data-delay=\"" + delay + "\"" : "")
			+ (height > 0 ? " style=\"max-height: " + height + "px; overflow: auto;\"" : "") + ">"
			+ "<div class=\"expandable-short ptr" + (Tool.isEmpty(cls) ? "" : " " + q(cls)) + "\"" + attr("title", q(tip)) + attr("onclick", q(js)) + ">" + nvl(content) + "</div>"
			+ (full == null ? "" : "<div class=\"expandable-full" + (Tool.isEmpty(fullCls) ? "" : " " + q(fullCls)) + "\" style=\"display: none;\">" + full + "</div>")
			+ "</div>";
	}

	/** Block loading a URL (content loaded by the client) */
	public static String urlBlock(String url) {
		return urlBlock(url, null, false);
	}

	/**
	 * Block loading a URL
	 * @param url URL
	 * @param divId Div id (generated when null)
	 * @param loading Show a loading image until the content is there
	 * @return HTML
	 */
	public static String urlBlock(String url, String divId, boolean loading) {
		if (Tool.isEmpty(divId)) divId = "url_" + Integer.toHexString(nvl(url).hashCode() & 0x7fffffff) + "_" + (SEQ.incrementAndGet());
		return "<div id=\"" + divId + "\" class=\"urlblock\">" + (loading ? getLoadingImage() : "") + "</div>"
			+ jsBlock("$(function() { $('#" + divId + "').load('" + Tool.toJS(getAbsoluteURL(url)) + "'); });");
	}

	private static final java.util.concurrent.atomic.AtomicLong SEQ = new java.util.concurrent.atomic.AtomicLong();

	/** Loading image */
	public static String getLoadingImage() {
		return "<img class=\"loading\" src=\"" + getRoot() + "/images/image/loading.gif\"/>";
	}

	/** Small loading icon */
	public static String getLoadingIcon() {
		return "<img class=\"loadingicon\" src=\"" + getRoot() + "/images/image/loading_small.gif\"/>";
	}

	/**
	 * Progress bar
	 * @param g Grant
	 * @param pct Percentage (bounded to 0..100)
	 * @return HTML
	 */
	public static String getProgressBar(Grant g, int pct) {
		int p = Math.max(0, Math.min(100, pct));
		return "<div class=\"progress\"><div class=\"progress-bar\" role=\"progressbar\" aria-valuenow=\"" + p + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width: " + p + "%;\">" + p + "%</div></div>";
	}

	/**
	 * Chart block rendered by the client from its data-chart attribute
	 * @param id Element id
	 * @param data Chart data (JSON)
	 * @param width Width in pixel (0 for auto)
	 * @param height Height in pixel (0 for auto)
	 * @return HTML
	 */
	public static String htmlChart(String id, String data, int width, int height) {
		return "<div id=\"" + q(id) + "\" class=\"chart\" data-chart=\"" + q(data) + "\" style=\""
			+ (width > 0 ? "width: " + width + "px; " : "") + (height > 0 ? "height: " + height + "px;" : "") + "\"></div>";
	}

	private static String media(String tag, String id, String cls, String[] mimes, String[] urls, int width, int height) {
		StringBuilder h = new StringBuilder("<" + tag + attr("id", q(id)) + attr("class", q(cls)) + " controls");
		if (width > 0) h.append(" width=\"").append(width).append("\"");
		if (height > 0) h.append(" height=\"").append(height).append("\"");
		h.append(">");
		for (int i = 0; urls != null && i < urls.length; i++)
			h.append("<source src=\"").append(q(urls[i])).append("\"").append(mimes != null && i < mimes.length ? attr("type", q(mimes[i])) : "").append("/>");
		return h.append("</" + tag + ">").toString();
	}

	/** Video player */
	public static String video(String id, String cls, String[] mimes, String[] urls, int width, int height) {
		return media("video", id, cls, mimes, urls, width, height);
	}

	/** Audio player */
	public static String audio(String id, String cls, String[] mimes, String[] urls, int width, int height) {
		return media("audio", id, cls, mimes, urls, width, height);
	}

	/**
	 * Simple place map of an address (geocoded with the Google API)
	 * @param g Grant
	 * @param cls CSS class
	 * @param div Div id
	 * @param width Width
	 * @param height Height
	 * @param address Address
	 * @param zoom Zoom
	 * @param info Marker information (HTML)
	 * @return HTML
	 */
	public static String simplePlaceMap(Grant g, String cls, String div, int width, int height, String address, int zoom, String info) {
		GMapTool.Location l = GMapTool.geocodeOne(GoogleAPITool.getAPIKey(g), address);
		if (l == null) return "<div" + attr("id", q(div)) + attr("class", q(cls)) + ">" + Tool.toHTML(address) + "</div>";
		return simplePlaceMap(cls, div, width, height, (float)l.lat, (float)l.lng, zoom, info);
	}

	/** Simple place map of a position */
	public static String simplePlaceMap(String cls, String div, int width, int height, float lat, float lng, int zoom, String info) {
		return placeMapIncludes()
			+ "<div id=\"" + q(div) + "\"" + attr("class", q(cls)) + " style=\"width: " + width + "px; height: " + height + "px;\"></div>"
			+ jsBlock("$(function() { var p = new google.maps.LatLng(" + lat + "," + lng + "); "
				+ "var m = new google.maps.Map(document.getElementById('" + Tool.toJS(div) + "'), { zoom: " + (zoom > 0 ? zoom : 14) + ", center: p }); "
				+ "var k = new google.maps.Marker({ position: p, map: m }); "
				+ (Tool.isEmpty(info) ? "" : "var w = new google.maps.InfoWindow({ content: '" + Tool.toJS(info) + "' }); k.addListener('click', function() { w.open(m, k); }); ")
				+ "});");
	}

	// ------------------------------------------------------------------
	// Forms
	// ------------------------------------------------------------------

	/**
	 * Open a form
	 * @param formName Form name
	 * @param action Action URL
	 * @param method Method (GET or POST)
	 * @param multipart Multipart encoding (file uploads)
	 * @param extraTags Extra attributes (optional)
	 * @return HTML
	 */
	public static String openForm(String formName, String action, String method, boolean multipart, String extraTags) {
		return "<form id=\"" + q(getFormId(formName)) + "\"" + attr("name", q(formName)) + " action=\"" + q(action) + "\""
			+ " method=\"" + (Tool.isEmpty(method) ? "post" : q(method)) + "\""
			+ (multipart ? " enctype=\"multipart/form-data\"" : "") + " accept-charset=\"" + q(Globals.getPlatformEncoding()) + "\""
			+ (Tool.isEmpty(extraTags) ? "" : " " + extraTags) + ">";
	}

	/** Open a simple form */
	public static String openSimpleForm(String formName, String action, String method) {
		return openForm(formName, action, method, false, null);
	}

	/** Open a simple multipart POST form */
	public static String openSimpleMultipartForm(String formName, String action) {
		return openForm(formName, action, "post", true, null);
	}

	/** Close a form */
	public static String closeForm(String formName) {
		return "</form>";
	}

	/**
	 * Close a form, giving the focus to a field and binding the Enter key to a default button
	 * @param formName Form name
	 * @param focus Field to focus (optional)
	 * @param defButton Default button name (optional)
	 * @return HTML
	 */
	public static String closeForm(String formName, String focus, String defButton) {
		StringBuilder js = new StringBuilder();
		if (!Tool.isEmpty(focus))
			js.append("var e = document.getElementById('").append(Tool.toJS(getFormInputId(formName, focus))).append("'); if (e && e.focus) try { e.focus(); } catch(x) {} ");
		if (!Tool.isEmpty(defButton))
			js.append("var f = document.getElementById('").append(Tool.toJS(getFormId(formName))).append("'); ")
				.append("if (f) f.addEventListener('keypress', function(ev) { ")
				.append("if ((ev.keyCode || ev.which) == 13 && ev.target.tagName != 'TEXTAREA') { ")
				.append("var b = document.getElementById('").append(Tool.toJS(getFormButtonId(formName, defButton))).append("'); ")
				.append("if (b) { ev.preventDefault(); b.click(); } } });");
		return "</form>" + (js.length() == 0 ? "" : jsBlock("(function() { " + js + "})();"));
	}

	/**
	 * Javascript submitting a form to a URL
	 * @param formName Form name
	 * @param url Action URL (null for the form action)
	 * @param target Target window (optional)
	 * @return Javascript
	 */
	public static String submitForm(String formName, String url, String target) {
		return "var f = document.getElementById('" + Tool.toJS(getFormId(formName)) + "'); "
			+ (url == null ? "" : "f.action = '" + Tool.toJS(url) + "'; ")
			+ (Tool.isEmpty(target) ? "" : "f.target = '" + Tool.toJS(target) + "'; ")
			+ "f.submit();";
	}

	private static String input(String type, String formName, String name, String value, String extra) {
		return "<input type=\"" + type + "\" id=\"" + q(getFormInputId(formName, name)) + "\" name=\"" + q(name) + "\""
			+ (value == null ? "" : " value=\"" + q(value) + "\"") + nvl(extra) + "/>";
	}

	/** Hidden input */
	public static String hiddenInput(String formName, String name, String value) {
		return input("hidden", formName, name, value, null);
	}

	/**
	 * Text input
	 * @param formName Form name
	 * @param name Input name
	 * @param size Size (0 for none)
	 * @param maxLength Maximum length (0 for none)
	 * @param value Value
	 * @param placeholder Placeholder (optional)
	 * @param readonly Read only
	 * @param onchange Change script (optional)
	 * @param cls CSS class (optional)
	 * @param tab Tab index
	 * @return HTML
	 */
	public static String textInput(String formName, String name, int size, int maxLength, String value, String placeholder,
			boolean readonly, String onchange, String cls, int tab) {
		return input("text", formName, name, nvl(value),
			(size > 0 ? " size=\"" + size + "\"" : "") + (maxLength > 0 ? " maxlength=\"" + maxLength + "\"" : "")
			+ attr("placeholder", q(placeholder)) + (readonly ? " readonly=\"readonly\"" : "")
			+ attr("onchange", q(onchange)) + attr("class", q(cls)) + tabAttr(tab));
	}

	/** Text input */
	public static String textInput(String formName, String name, int size, int maxLength, String value, boolean readonly, String onchange, String cls, int tab) {
		return textInput(formName, name, size, maxLength, value, null, readonly, onchange, cls, tab);
	}

	/** Text input */
	public static String textInput(String formName, String name, int size, int maxLength, String value, boolean readonly, String cls, int tab) {
		return textInput(formName, name, size, maxLength, value, null, readonly, null, cls, tab);
	}

	/** Text input */
	public static String textInput(String formName, String name, int size, String value, boolean readonly, String onchange, String cls, int tab) {
		return textInput(formName, name, size, 0, value, null, readonly, onchange, cls, tab);
	}

	/** Text input */
	public static String textInput(String formName, String name, int size, String value, int tab) {
		return textInput(formName, name, size, 0, value, null, false, null, null, tab);
	}

	/** Password input */
	public static String passwordInput(String formName, String name, int size, int maxLength, String value, boolean autocomplete, String cls, int tab) {
		return input("password", formName, name, nvl(value),
			(size > 0 ? " size=\"" + size + "\"" : "") + (maxLength > 0 ? " maxlength=\"" + maxLength + "\"" : "")
			+ (autocomplete ? "" : " autocomplete=\"off\"") + attr("class", q(cls)) + tabAttr(tab));
	}

	/** Password input */
	public static String passwordInput(String formName, String name, int size, String value, int tab) {
		return passwordInput(formName, name, size, 0, value, false, null, tab);
	}

	/** File input */
	public static String fileInput(String formName, String name, int size, int tab) {
		return input("file", formName, name, null, (size > 0 ? " size=\"" + size + "\"" : "") + tabAttr(tab));
	}

	/**
	 * Text area
	 * @param formName Form name
	 * @param name Name
	 * @param cols Columns (negative for the full width)
	 * @param rows Rows
	 * @param readonly Read only
	 * @param value Value
	 * @param cls CSS class (optional)
	 * @param tab Tab index
	 * @return HTML
	 */
	public static String textareaInput(String formName, String name, int cols, int rows, boolean readonly, String value, String cls, int tab) {
		return "<textarea id=\"" + q(getFormInputId(formName, name)) + "\" name=\"" + q(name) + "\""
			+ (cols > 0 ? " cols=\"" + cols + "\"" : cols < 0 ? " style=\"width: 100%;\"" : "")
			+ (rows > 0 ? " rows=\"" + rows + "\"" : "") + (readonly ? " readonly=\"readonly\"" : "")
			+ attr("class", q(cls)) + tabAttr(tab) + ">" + Tool.toHTML(value) + "</textarea>";
	}

	/** Text area */
	public static String textareaInput(String formName, String name, int cols, int rows, String value, int tab) {
		return textareaInput(formName, name, cols, rows, false, value, null, tab);
	}

	/** Check box with value 1 */
	public static String booleanInputAsCheckBox(String formName, String name, boolean checked, int tab) {
		return input("checkbox", formName, name, "1", (checked ? " checked=\"checked\"" : "") + tabAttr(tab));
	}

	/**
	 * Yes/no select box (values 1 and 0, empty when no value is selected)
	 * @param formName Form name
	 * @param name Name
	 * @param yes Yes label
	 * @param no No label
	 * @param valueSelected A value is selected
	 * @param value Selected value
	 * @param tab Tab index
	 * @return HTML
	 */
	public static String booleanInputAsSelectBox(String formName, String name, String yes, String no, boolean valueSelected, boolean value, int tab) {
		return "<select id=\"" + q(getFormInputId(formName, name)) + "\" name=\"" + q(name) + "\"" + tabAttr(tab) + ">"
			+ "<option value=\"\"" + (valueSelected ? "" : " selected") + "></option>"
			+ "<option value=\"1\"" + (valueSelected && value ? " selected" : "") + ">" + Tool.toHTML(yes) + "</option>"
			+ "<option value=\"0\"" + (valueSelected && !value ? " selected" : "") + ">" + Tool.toHTML(no) + "</option>"
			+ "</select>";
	}

	/** Yes/no radio buttons (values 1 and 0) */
	public static String booleanInputAsRadioButtons(String formName, String name, String yes, String no, boolean valueSelected, boolean value, int tab) {
		String id = getFormInputId(formName, name);
		return "<input type=\"radio\" id=\"" + q(id) + "_1\" name=\"" + q(name) + "\" value=\"1\"" + (valueSelected && value ? " checked=\"checked\"" : "") + tabAttr(tab) + "/>"
			+ "<label for=\"" + q(id) + "_1\">" + Tool.toHTML(yes) + "</label>&nbsp;"
			+ "<input type=\"radio\" id=\"" + q(id) + "_0\" name=\"" + q(name) + "\" value=\"0\"" + (valueSelected && !value ? " checked=\"checked\"" : "") + tabAttr(tab == 0 ? 0 : tab + 1) + "/>"
			+ "<label for=\"" + q(id) + "_0\">" + Tool.toHTML(no) + "</label>";
	}

	/** Set of the selected codes (empty for null) */
	private static java.util.Set<String> selection(String[] selected) {
		java.util.Set<String> sel = new java.util.HashSet<>();
		if (selected != null) sel.addAll(java.util.Arrays.asList(selected));
		return sel;
	}

	private static String options(String[] codes, String[] values, java.util.Collection<String> selected) {
		StringBuilder h = new StringBuilder();
		for (int i = 0; codes != null && i < codes.length; i++) {
			String v = values != null && i < values.length ? values[i] : codes[i];
			h.append("<option value=\"").append(q(codes[i])).append("\"").append(selected.contains(codes[i]) ? " selected" : "").append(">")
				.append(Tool.toHTML(v)).append("</option>");
		}
		return h.toString();
	}

	/**
	 * Single selection box
	 * @param formName Form name
	 * @param name Name
	 * @param emptyOption Add an empty first option
	 * @param codes Codes
	 * @param values Labels
	 * @param selected Selected code
	 * @param onchange Change script (optional)
	 * @param cls CSS class (optional)
	 * @param tab Tab index
	 * @return HTML
	 */
	public static String singleListInputAsSelectBox(String formName, String name, boolean emptyOption, String[] codes, String[] values,
			String selected, String onchange, String cls, int tab) {
		java.util.Set<String> sel = new java.util.HashSet<>();
		if (selected != null) sel.add(selected);
		return "<select id=\"" + q(getFormInputId(formName, name)) + "\" name=\"" + q(name) + "\"" + attr("class", q(cls))
			+ attr("onchange", q(onchange)) + tabAttr(tab) + ">"
			+ (emptyOption ? "<option value=\"\"" + (Tool.isEmpty(selected) ? " selected" : "") + "></option>" : "")
			+ options(codes, values, sel) + "</select>";
	}

	/** Single selection box */
	public static String singleListInputAsSelectBox(String formName, String name, String[] codes, String[] values, String selected, String onchange, String cls, int tab) {
		return singleListInputAsSelectBox(formName, name, false, codes, values, selected, onchange, cls, tab);
	}

	/** Single selection box */
	public static String singleListInputAsSelectBox(String formName, String name, String[] codes, String[] values, String selected, String onchange, int tab) {
		return singleListInputAsSelectBox(formName, name, false, codes, values, selected, onchange, null, tab);
	}

	/** Single selection box with the selected index (-1 for none) */
	public static String singleListInputAsSelectBox(String formName, String name, String[] codes, String[] values, int selected, String onchange, int tab) {
		return singleListInputAsSelectBox(formName, name, false, codes, values, selected, onchange, null, tab);
	}

	/** Single selection box with the selected index (-1 for none) */
	public static String singleListInputAsSelectBox(String formName, String name, boolean emptyOption, String[] codes, String[] values,
			int selected, String onchange, String cls, int tab) {
		String s = codes != null && selected >= 0 && selected < codes.length ? codes[selected] : null;
		return singleListInputAsSelectBox(formName, name, emptyOption, codes, values, s, onchange, cls, tab);
	}

	/** Multiple selection box */
	public static String multipleListInputAsSelectBox(String formName, String name, int size, String[] codes, String[] values, String[] selected, String onchange, int tab) {
		java.util.Set<String> sel = selection(selected);
		return "<select multiple=\"multiple\" id=\"" + q(getFormInputId(formName, name)) + "\" name=\"" + q(name) + "\""
			+ (size > 0 ? " size=\"" + size + "\"" : "") + attr("onchange", q(onchange)) + tabAttr(tab) + ">"
			+ options(codes, values, sel) + "</select>";
	}

	/** Multiple selection combo box (multiple select box shown as a drop-down by the client), posted as one value: its codes joined with ';', empty for none */
	public static String multipleComboBox(Grant g, String formName, String name, int size, String[] codes, String[] values, String[] selected, String onchange, int tab) {
		String js = "this.previousSibling.value = ($(this).val() || []).join(';');" + (onchange == null ? "" : onchange);
		return "<div class=\"combobox\"><input type=\"hidden\" name=\"" + q(name) + "\" value=\"" + q(selected == null ? "" : String.join(";", selected)) + "\"/>"
			+ multipleListInputAsSelectBox(formName, name, size, codes, values, selected, js, tab).replaceFirst(" name=\"[^\"]*\"", "") + "</div>";
	}

	/**
	 * Check boxes of a list (same input name, one per code)
	 * @param formName Form name
	 * @param name Name
	 * @param codes Codes
	 * @param values Labels
	 * @param selected Checked codes
	 * @param perRow Check boxes per row (at least 1)
	 * @param tab First tab index
	 * @return HTML
	 */
	public static String multipleListInputAsCheckBoxes(String formName, String name, String[] codes, String[] values, String[] selected, int perRow, int tab) {
		java.util.Set<String> sel = selection(selected);
		int p = Math.max(1, perRow);
		StringBuilder h = new StringBuilder("<table class=\"checkboxes\">");
		for (int i = 0; codes != null && i < codes.length; i++) {
			if (i % p == 0) h.append(i > 0 ? "</tr><tr>" : "<tr>");
			String id = getFormInputId(formName, name) + "_" + i;
			h.append("<td><input type=\"checkbox\" id=\"").append(q(id)).append("\" name=\"").append(q(name)).append("\" value=\"").append(q(codes[i])).append("\"")
				.append(sel.contains(codes[i]) ? " checked=\"checked\"" : "").append(tabAttr(tab == 0 ? 0 : tab + i)).append("/>")
				.append("<label for=\"").append(q(id)).append("\">").append(Tool.toHTML(values != null && i < values.length ? values[i] : codes[i])).append("</label></td>");
		}
		if (codes != null && codes.length > 0) h.append("</tr>");
		return h.append("</table>").toString();
	}

	// ------------------------------------------------------------------
	// Buttons and links
	// ------------------------------------------------------------------

	/** Script of a URL: the script of a javascript statement, else opening the URL in the page */
	private static String urlScript(String url) {
		return isJavascriptStatement(url) ? getScriptFromJavascriptStatement(url) : "document.location.replace('" + Tool.toJS(url) + "');";
	}

	/** Button opening a URL (or running a javascript statement) */
	public static String button(String formName, String name, String label, String url, String cls, int tab) {
		return buttonJS(formName, name, label, urlScript(url), cls, tab);
	}

	/** Button running a script */
	public static String buttonJS(String formName, String name, String label, String js, String cls, int tab) {
		return buttonInput("button", formName, name, label, js, cls, tab);
	}

	/** Submit button (with an optional script run before the submission) */
	public static String submit(String formName, String name, String label, String js, String cls, int tab) {
		return buttonInput("submit", formName, name, label, js, cls, tab);
	}

	private static String buttonInput(String type, String formName, String name, String label, String js, String cls, int tab) {
		return "<input type=\"" + type + "\" id=\"" + q(getFormButtonId(formName, name)) + "\" name=\"" + q(name) + "\" class=\"button" + (Tool.isEmpty(cls) ? "" : " " + q(cls)) + "\""
			+ " value=\"" + q(label) + "\"" + attr("onclick", q(js)) + tabAttr(tab) + "/>";
	}

	/** Button submitting the form by script (js, or the form submission when null) */
	public static String submitJS(String formName, String name, String label, String js, String cls, int tab) {
		return buttonJS(formName, name, label, Tool.isEmpty(js) ? submitForm(formName, null, null) : js, cls, tab);
	}

	/** Clickable image opening a URL (or running a javascript statement); in a form, it submits the form to the URL */
	public static String imageButton(String formName, String name, String title, String src, String url, int tab) {
		return imageJS(formName, name, title, src, formName == null || isJavascriptStatement(url) ? urlScript(url) : submitForm(formName, url, null), null, tab);
	}

	/** Clickable image */
	public static String imageJS(String formName, String name, String title, String src, String js, int tab) {
		return imageJS(formName, name, title, src, js, null, tab);
	}

	/**
	 * Clickable image
	 * @param formName Form name
	 * @param name Name (optional)
	 * @param title Tooltip
	 * @param src Image URL
	 * @param js Click script
	 * @param cls CSS class ("button icon" when null)
	 * @param tab Tab index
	 * @return HTML
	 */
	public static String imageJS(String formName, String name, String title, String src, String js, String cls, int tab) {
		return "<img" + (Tool.isEmpty(name) ? "" : " id=\"" + q(getFormButtonId(formName, name)) + "\"") + " class=\"" + (Tool.isEmpty(cls) ? "button icon" : q(cls)) + "\""
			+ " src=\"" + q(src) + "\"" + attr("title", q(title)) + attr("onclick", q(js)) + tabAttr(tab) + "/>";
	}

	/**
	 * Button with an image and a label
	 * @param formName Form name
	 * @param name Name
	 * @param label Label (HTML)
	 * @param title Tooltip (the label when null and the label is not shown)
	 * @param src Image URL (optional)
	 * @param onclick Click script (optional)
	 * @param onblur Blur script (optional)
	 * @param showLabel Show the label beside the image
	 * @param cls CSS class (optional)
	 * @param tab Tab index
	 * @return HTML
	 */
	public static String imageButtonJS(String formName, String name, String label, String title, String src, String onclick, String onblur,
			boolean showLabel, String cls, int tab) {
		boolean text = showLabel || Tool.isEmpty(src);
		String tip = title != null ? title : (!text ? toPlainText(label) : null);
		return "<button type=\"button\" id=\"" + q(getFormButtonId(formName, name)) + "\" class=\"button imagebutton" + (Tool.isEmpty(cls) ? "" : " " + q(cls)) + "\""
			+ attr("title", q(tip)) + attr("onclick", q(onclick)) + attr("onblur", q(onblur)) + tabAttr(tab) + ">"
			+ (Tool.isEmpty(src) ? "" : "<img class=\"icon\" src=\"" + q(src) + "\"/>")
			+ (text ? "<span>" + nvl(label) + "</span>" : "") + "</button>";
	}

	/**
	 * Link opening a URL in a zone, running a javascript statement or replacing the page
	 * @param formName Form name (optional)
	 * @param name Name (optional)
	 * @param label Label (HTML)
	 * @param targetZone Target zone (optional)
	 * @param url URL or javascript statement
	 * @param confirm Confirmation message (optional)
	 * @param extraTags Extra attributes (optional)
	 * @param cls CSS class (optional)
	 * @param tab Tab index
	 * @return HTML
	 */
	public static String link(String formName, String name, String label, String targetZone, String url, String confirm,
			String extraTags, String cls, int tab) {
		String msg = Tool.isEmpty(confirm) ? null : "'" + Tool.toJS(confirm) + "'";
		String js;
		if (targetZone != null)
			js = "openInFrame(" + getFrameFromZoneCode(targetZone) + ",'" + Tool.toJS(url) + "'," + (msg == null ? "null,null" : "'QUIT_SAVE'," + msg) + ");";
		else
			js = (msg == null ? "" : "if (confirm(" + msg + ")) ") + urlScript(url);
		return "<a href=\"javascript:;\"" + (Tool.isEmpty(name) ? "" : " id=\"" + q(getFormLinkId(formName, name)) + "\"") + attr("class", q(cls))
			+ tabAttr(tab) + " onclick=\"" + q(js) + (js.trim().endsWith(";") ? "" : ";") + " return false;\"" + (Tool.isEmpty(extraTags) ? "" : " " + extraTags) + ">" + nvl(label) + "</a>";
	}

	// ------------------------------------------------------------------
	// Drop-down menus
	// ------------------------------------------------------------------

	/**
	 * Drop-down menu item
	 * @param menuId Menu id
	 * @param formName Form name
	 * @param name Name
	 * @param icon Icon URL (optional)
	 * @param label Label (HTML)
	 * @param extra Extra HTML shown after the label (optional)
	 * @param js Click script
	 * @param cls CSS class (optional)
	 * @param tab Tab index
	 * @param close Close the menu on click
	 * @return HTML
	 */
	public static String dropdownItem(String menuId, String formName, String name, String icon, String label, String extra, String js,
			String cls, int tab, boolean close) {
		String click = nvl(js) + (close && !Tool.isEmpty(menuId) ? " $('#" + menuId + "').hide();" : "");
		return "<li id=\"" + q(getFormLinkId(formName, name)) + "\" class=\"dropdown-item" + (Tool.isEmpty(cls) ? "" : " " + q(cls)) + "\"" + tabAttr(tab)
			+ attr("onclick", q(click.trim())) + ">"
			+ (Tool.isEmpty(icon) ? "" : "<img class=\"icon\" src=\"" + q(icon) + "\"/>") + "<span>" + nvl(label) + "</span>"
			+ (Tool.isEmpty(extra) ? "" : "<span class=\"dropdown-extra\">" + extra + "</span>") + "</li>";
	}

	/** Drop-down menu item */
	public static String dropdownItem(String menuId, String formName, String name, String icon, String label, String js, String cls, int tab, boolean close) {
		return dropdownItem(menuId, formName, name, icon, label, null, js, cls, tab, close);
	}

	/**
	 * Drop-down button with a list of items ("" items are separators)
	 * @param g Grant
	 * @param formName Form name
	 * @param name Name
	 * @param label Label (HTML, optional)
	 * @param title Tooltip (optional)
	 * @param icon Icon URL (optional)
	 * @param onclick Click script (toggles the menu when null)
	 * @param extraTags Extra attributes of the button (optional)
	 * @param cls CSS class (optional)
	 * @param tab Tab index
	 * @param caret Show a caret
	 * @param menuId Menu id
	 * @param items Items
	 * @param menuCls Menu CSS class (optional)
	 * @param right Align the menu on the right
	 * @param up Open the menu upwards
	 * @return HTML
	 */
	public static String dropdownButton(Grant g, String formName, String name, String label, String title, String icon, String onclick,
			String extraTags, String cls, int tab, boolean caret, String menuId, List<String> items, String menuCls, boolean right, boolean up) {
		StringBuilder c = new StringBuilder("<ul>");
		for (int i = 0; items != null && i < items.size(); i++) {
			String it = items.get(i);
			c.append(Tool.isEmpty(it) ? "<li class=\"divider\"></li>" : it);
		}
		c.append("</ul>");
		return dropdown(g, formName, name, label, title, icon, onclick, extraTags, cls, tab, caret, menuId, c.toString(), menuCls, right, up);
	}

	/** Drop-down button with an HTML content */
	public static String dropdownButton(Grant g, String formName, String name, String label, String title, String icon, String onclick,
			String extraTags, String cls, int tab, boolean caret, String menuId, String content, boolean right, boolean up) {
		return dropdown(g, formName, name, label, title, icon, onclick, extraTags, cls, tab, caret, menuId, content, null, right, up);
	}

	private static String dropdown(Grant g, String formName, String name, String label, String title, String icon, String onclick,
			String extraTags, String cls, int tab, boolean caret, String menuId, String content, String menuCls, boolean right, boolean up) {
		String js = Tool.isEmpty(onclick) ? "toggleElement('" + Tool.toJS(menuId) + "');" : onclick;
		return "<div class=\"dropdown" + (up ? " dropup" : "") + (Tool.isEmpty(cls) ? "" : " " + q(cls)) + "\">"
			+ "<span id=\"" + q(getFormButtonId(formName, name)) + "\" class=\"dropdown-toggle button\"" + attr("title", q(title)) + tabAttr(tab)
			+ " onclick=\"" + q(js) + "\"" + (Tool.isEmpty(extraTags) ? "" : " " + extraTags) + ">"
			+ (Tool.isEmpty(icon) ? "" : "<img class=\"icon\" src=\"" + q(icon) + "\"/>") + nvl(label)
			+ (caret ? "<span class=\"caret\"></span>" : "") + "</span>"
			+ "<div id=\"" + q(menuId) + "\" class=\"dropdown-menu" + (right ? " dropdown-menu-right" : "") + (Tool.isEmpty(menuCls) ? "" : " " + q(menuCls)) + "\" style=\"display: none;\">"
			+ nvl(content) + "</div></div>";
	}

	// ------------------------------------------------------------------
	// Popups
	// ------------------------------------------------------------------

	/**
	 * Hidden popup block shown by the client
	 * @param g Grant
	 * @param formName Form name
	 * @param name Popup name
	 * @param icon Icon URL (optional)
	 * @param title Title (HTML, optional)
	 * @param closeable With a close button
	 * @param content Content (HTML)
	 * @return HTML
	 */
	public static String htmlPopup(Grant g, String formName, String name, String icon, String title, boolean closeable, String content) {
		String id = getFormPopupId(formName, name);
		StringBuilder h = new StringBuilder("<div id=\"" + q(id) + "\" class=\"popup\" style=\"display: none;\">");
		if (!Tool.isEmpty(title) || !Tool.isEmpty(icon) || closeable) {
			h.append("<div class=\"popuptitle\">");
			if (!Tool.isEmpty(icon)) h.append("<img class=\"icon\" src=\"").append(q(icon)).append("\"/>");
			h.append("<span>").append(nvl(title)).append("</span>");
			if (closeable)
				h.append("<img class=\"button icon popupclose\" src=\"").append(getIconURL(g, "delete2")).append("\"")
					.append(attr("title", q(g == null ? null : g.T("CLOSE"))))
					.append(" onclick=\"$('#").append(id).append("').hide();\"/>");
			h.append("</div>");
		}
		return h.append("<div id=\"").append(q(id)).append("_content\" class=\"popupcontent\">").append(nvl(content)).append("</div></div>").toString();
	}

	/** Popup loading a URL chosen by the client (calendars, link choosers...) */
	public static String urlPopup(Grant g, String formName, String name, String icon, String title, boolean closeable, String url) {
		String id = getFormPopupId(formName, name);
		return htmlPopup(g, formName, name, icon, title, closeable, "")
			+ (Tool.isEmpty(url) ? "" : jsBlock("$(function() { $('#" + id + "_content').load('" + Tool.toJS(url) + "'); });"));
	}

	/** Calculator popup */
	public static String calculatorPopup(Grant g, String formName, String name) {
		return widgetPopup(g, formName, name, "calc", "CALCULATOR", "calculator");
	}

	/** Color chooser popup */
	public static String colorPopup(Grant g, String formName, String name) {
		return widgetPopup(g, formName, name, "color", "COLOR", "colorpicker");
	}

	/** Link chooser popup */
	public static String linkPopup(Grant g, String formName, String name) {
		return widgetPopup(g, formName, name, "link", "LINK", "linkchooser");
	}

	/** Closeable popup holding the empty div (form div id of the name) that a client widget fills */
	private static String widgetPopup(Grant g, String formName, String name, String icon, String titleCode, String cls) {
		return htmlPopup(g, formName, name, getIconURL(g, icon), g == null ? null : Tool.toHTML(g.T(titleCode)), true,
			"<div id=\"" + q(getFormDivId(formName, name)) + "\" class=\"" + cls + "\"></div>");
	}

	// ------------------------------------------------------------------
	// Areas
	// ------------------------------------------------------------------

	/**
	 * Area of a form: id, title, content and visibility
	 */
	public static class Area implements Serializable {
		private static final long serialVersionUID = 1L;
		/** Area id */
		public String id = null;
		/** Area name (id of the named area) */
		public String name = null;
		/** Title (HTML) */
		public String title = null;
		/** Icon URL */
		public String iconURL = null;
		/** Content (HTML) */
		public StringBuilder content = new StringBuilder();
		/** Object */
		public transient ObjectDB object = null;
		/** Field area */
		public transient FieldArea fieldArea = null;
		/** Visible: becomes true when a visible content is appended */
		public boolean visible = false;

		/** Root area */
		public Area() {
			super();
		}

		/**
		 * Area
		 * @param id Area id
		 * @param title Title (HTML)
		 * @param content Content (HTML)
		 * @param object Object
		 * @param visible Visible
		 * @param fieldArea Field area (optional)
		 */
		public Area(String id, String title, String content, ObjectDB object, boolean visible, FieldArea fieldArea) {
			this.id = id;
			this.name = id;
			this.title = title;
			this.content.append(nvl(content));
			this.object = object;
			this.visible = visible;
			this.fieldArea = fieldArea;
		}

		/**
		 * Named area of a form
		 * @param formName Form name
		 * @param name Area name
		 * @param title Title (HTML)
		 * @param content Content (HTML)
		 * @param object Object
		 * @param visible Visible
		 * @param fieldArea Field area (optional)
		 */
		public Area(String formName, String name, String title, String content, ObjectDB object, boolean visible, FieldArea fieldArea) {
			this(getFormAreaId(formName, name), title, content, object, visible, fieldArea);
		}

		/**
		 * Append a content
		 * @param html HTML
		 * @param visibleContent The content makes the area visible
		 */
		public void append(String html, boolean visibleContent) {
			if (html != null) content.append(html);
			if (visibleContent) visible = true;
		}
	}

	private static String areaOpen(Grant g, String id, String name, String title, String icon, boolean collapsible, boolean collapsed,
			int height, int width, String cls, boolean visible) {
		StringBuilder h = new StringBuilder("<div id=\"" + q(id) + "\"" + (name != null && !name.equals(id) ? " data-name=\"" + q(name) + "\"" : "")
			+ " class=\"area" + (Tool.isEmpty(cls) ? "" : " " + q(cls)) + "\"" + (visible ? "" : " style=\"display: none;\"") + ">");
		if (!Tool.isEmpty(title)) {
			h.append("<div id=\"").append(q(id)).append("_title\" class=\"areatitle").append(collapsible ? " ptr" : "").append("\"")
				.append(collapsible ? " onclick=\"toggleArea('" + Tool.toJS(id) + "');\"" : "").append(">");
			if (!Tool.isEmpty(icon)) h.append("<img class=\"icon\" src=\"").append(q(icon)).append("\"/>");
			h.append("<span>").append(title).append("</span>");
			if (collapsible)
				h.append("<img id=\"").append(q(id)).append("_toggle\" class=\"icon areatoggle\" src=\"").append(getIconURL(g, collapsed ? "expand" : "collapse")).append("\"/>");
			h.append("</div>");
		}
		String style = (collapsed && collapsible ? "display: none; " : "") + (height > 0 ? "height: " + height + "px; overflow: auto; " : "") + (width > 0 ? "width: " + width + "px; " : "");
		h.append("<div id=\"").append(q(id)).append("_body\" class=\"areabody\"").append(style.isEmpty() ? "" : " style=\"" + style.trim() + "\"").append(">");
		return h.toString();
	}

	/**
	 * Open a simple area
	 * @param g Grant
	 * @param formName Form name
	 * @param name Area name
	 * @param title Title (HTML, optional)
	 * @param collapsible Collapsible
	 * @param collapsed Collapsed
	 * @param height Height in pixel (0 for auto)
	 * @param cls CSS class (optional)
	 * @param visible Visible
	 * @return HTML to be closed by closeSimpleArea
	 */
	public static String openSimpleArea(Grant g, String formName, String name, String title, boolean collapsible, boolean collapsed, int height, String cls, boolean visible) {
		return areaOpen(g, getFormAreaId(formName, name), name, title, null, collapsible, collapsed, height, 0, cls, visible);
	}

	/** Open a simple area of an object */
	public static String openSimpleArea(Grant g, String formName, String name, String title, boolean collapsible, boolean collapsed, int height, String cls, ObjectDB obj, boolean visible) {
		return openSimpleArea(g, formName, name, title, collapsible, collapsed, height, cls, visible);
	}

	/**
	 * Open a simple area with dimensions
	 * @param g Grant
	 * @param formName Form name
	 * @param name Area name
	 * @param title Title (HTML, optional)
	 * @param collapsible Collapsible
	 * @param collapsed Collapsed
	 * @param height Height in pixel (0 for auto)
	 * @param width Width in pixel (0 for auto)
	 * @param tab Tab index of the title (0 for none)
	 * @param cls CSS class (optional)
	 * @param visible Visible
	 * @return HTML to be closed by closeSimpleArea
	 */
	public static String openSimpleArea(Grant g, String formName, String name, String title, boolean collapsible, boolean collapsed, int height, int width, int tab, String cls, boolean visible) {
		return titleTab(areaOpen(g, getFormAreaId(formName, name), name, title, null, collapsible, collapsed, height, width, cls, visible), tab);
	}

	/** Open an area */
	public static String openSimpleArea(Grant g, Area a, boolean collapsible, boolean collapsed, int height, int width, int tab, String cls) {
		return titleTab(areaOpen(g, a.id, a.name, a.title, a.iconURL, collapsible, collapsed, height, width, cls, a.visible), tab);
	}

	/** Area opening with a tab index on its title (none for 0) */
	private static String titleTab(String area, int tab) {
		return tab != 0 ? area.replaceFirst("class=\"areatitle", "tabindex=\"" + tab + "\" class=\"areatitle") : area;
	}

	/** Close a simple area */
	public static String closeSimpleArea() {
		return "</div></div>";
	}

	/** Simple area */
	public static String simpleArea(Grant g, String formName, String name, String title, String content, boolean collapsible, boolean collapsed, int height, ObjectDB obj, boolean visible) {
		return simpleArea(g, formName, name, title, content, collapsible, collapsed, height, null, obj, visible);
	}

	/**
	 * Simple area
	 * @param g Grant
	 * @param formName Form name
	 * @param name Area name
	 * @param title Title (HTML, optional)
	 * @param content Content (HTML)
	 * @param collapsible Collapsible
	 * @param collapsed Collapsed
	 * @param height Height in pixel (0 for auto)
	 * @param cls CSS class (optional)
	 * @param obj Object (optional)
	 * @param visible Visible
	 * @return HTML
	 */
	public static String simpleArea(Grant g, String formName, String name, String title, String content, boolean collapsible, boolean collapsed, int height, String cls, ObjectDB obj, boolean visible) {
		return openSimpleArea(g, formName, name, title, collapsible, collapsed, height, cls, visible) + nvl(content) + closeSimpleArea();
	}

	/** Area */
	public static String simpleArea(Grant g, Area a, boolean collapsible, boolean collapsed, int height) {
		return areaOpen(g, a.id, a.name, a.title, a.iconURL, collapsible, collapsed, height, 0, null, a.visible) + a.content + closeSimpleArea();
	}

	/**
	 * Tabbed area
	 * @param g Grant
	 * @param formName Form name
	 * @param name Area name
	 * @param titles Tab titles (HTML)
	 * @param contents Tab contents (HTML)
	 * @param visible Tab visibilities (all visible when null)
	 * @param index Current tab index
	 * @param collapsible Collapsible
	 * @param collapsed Collapsed
	 * @param cls CSS class (optional)
	 * @param height Height in pixel (0 for auto)
	 * @param obj Object (optional)
	 * @return HTML
	 */
	public static String multipleArea(Grant g, String formName, String name, String[] titles, CharSequence[] contents, boolean[] visible,
			int index, boolean collapsible, boolean collapsed, String cls, int height, ObjectDB obj) {
		int n = titles == null ? 0 : titles.length;
		String[] ids = new String[n], icons = new String[n], c = new String[n];
		boolean[] v = new boolean[n];
		for (int i = 0; i < n; i++) {
			c[i] = contents != null && i < contents.length && contents[i] != null ? contents[i].toString() : "";
			v[i] = visible == null || (i < visible.length && visible[i]);
		}
		return tabs(g, getFormAreaId(formName, name), titles, icons, ids, c, v, index, collapsible, collapsed, cls, height);
	}

	/** Tabbed area of areas (all tabs share the area id of the first one) */
	public static String multipleArea(Grant g, List<Area> areas, int index, boolean collapsible, boolean collapsed, String cls, int height) {
		int n = areas == null ? 0 : areas.size();
		String[] titles = new String[n], ids = new String[n], icons = new String[n], c = new String[n];
		boolean[] v = new boolean[n];
		for (int i = 0; i < n; i++) {
			Area a = areas.get(i);
			titles[i] = a.title; icons[i] = a.iconURL; c[i] = a.content.toString(); v[i] = a.visible;
			ids[i] = a.name != null && !a.name.equals(a.id) ? a.name : null;
		}
		return tabs(g, n > 0 ? areas.get(0).id : getFormAreaId(null, "tabs"), titles, icons, ids, c, v, index, collapsible, collapsed, cls, height);
	}

	private static String tabs(Grant g, String id, String[] titles, String[] icons, String[] names, String[] contents, boolean[] visible,
			int index, boolean collapsible, boolean collapsed, String cls, int height) {
		int n = titles == null ? 0 : titles.length;
		// The current tab must be a visible one
		if (index < 0 || index >= n || !visible[index]) {
			index = 0;
			while (index < n - 1 && !visible[index]) index++;
		}
		boolean any = false;
		for (int i = 0; i < n; i++) any |= visible[i];
		StringBuilder h = new StringBuilder("<div id=\"" + q(id) + "\" class=\"area areatabs" + (Tool.isEmpty(cls) ? "" : " " + q(cls)) + "\"" + (any ? "" : " style=\"display: none;\"") + ">");
		h.append("<div class=\"tabs\">");
		for (int i = 0; i < n; i++) {
			h.append("<div id=\"").append(q(id)).append("_tab").append(i).append("\" class=\"ptr tab").append(i == index ? "_form" : "_form_off").append("\"")
				.append(names[i] == null ? "" : " data-name=\"" + q(names[i]) + "\"")
				.append(visible[i] ? "" : " style=\"display: none;\"")
				.append(" onclick=\"toggleAreaTab('").append(Tool.toJS(id)).append("', ").append(i).append(", ").append(n).append(");\">")
				.append(Tool.isEmpty(icons[i]) ? "" : "<img class=\"icon\" src=\"" + q(icons[i]) + "\"/>").append(nvl(titles[i])).append("</div>");
		}
		if (collapsible)
			h.append("<img id=\"").append(q(id)).append("_toggle\" class=\"icon areatoggle ptr\" src=\"").append(getIconURL(g, collapsed ? "expand" : "collapse"))
				.append("\" onclick=\"toggleArea('").append(Tool.toJS(id)).append("');\"/>");
		h.append("</div>");
		h.append("<div id=\"").append(q(id)).append("_body\" class=\"areabody\"")
			.append(collapsible && collapsed ? " style=\"display: none;\"" : "").append(">");
		for (int i = 0; i < n; i++)
			h.append("<div id=\"").append(q(id)).append("_").append(i).append("\" class=\"tabcontent\"")
				.append(i == index ? (height > 0 ? " style=\"height: " + height + "px; overflow: auto;\"" : "") : " style=\"display: none;\"").append(">")
				.append(contents[i]).append("</div>");
		return h.append("</div></div>").toString();
	}

	/**
	 * Open an extra zone (side zones of the main page); its content div id is zoneId + "_content"
	 * @param g Grant
	 * @param icon Icon URL (optional)
	 * @param title Title (optional)
	 * @param zoneId Zone id
	 * @param collapsible Collapsible
	 * @param collapsed Collapsed
	 * @param height Height in pixel (0 for auto)
	 * @param cls CSS class (optional)
	 * @return HTML to be closed by closeExtraZone
	 */
	public static String openExtraZone(Grant g, String icon, String title, String zoneId, boolean collapsible, boolean collapsed, int height, String cls) {
		StringBuilder h = new StringBuilder("<div id=\"" + q(zoneId) + "\" class=\"extrazone" + (Tool.isEmpty(cls) ? "" : " " + q(cls)) + "\">");
		if (!Tool.isEmpty(title) || !Tool.isEmpty(icon)) {
			h.append("<div class=\"extrazonetitle").append(collapsible ? " ptr" : "").append("\"")
				.append(collapsible ? " onclick=\"toggleElement('" + Tool.toJS(zoneId) + "_content');\"" : "").append(">");
			if (!Tool.isEmpty(icon)) h.append("<img class=\"icon\" src=\"").append(q(icon)).append("\"/>");
			h.append("<span>").append(Tool.toHTML(title)).append("</span></div>");
		}
		String style = (collapsible && collapsed ? "display: none; " : "") + (height > 0 ? "height: " + height + "px; overflow: auto;" : "");
		return h.append("<div id=\"").append(q(zoneId)).append("_content\" class=\"extrazonecontent\"")
			.append(style.isEmpty() ? "" : " style=\"" + style.trim() + "\"").append(">").toString();
	}

	/** Close an extra zone */
	public static String closeExtraZone() {
		return "</div></div>";
	}
}
