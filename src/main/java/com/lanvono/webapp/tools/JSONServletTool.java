/*
 * Turns servlet request parameters into JSON response strings for three service families: session
 * and application actions, business object actions, and business process actions. Each dispatcher
 * reads an action name and routes it to a method. For business objects, these methods reset,
 * filter, select, validate and save an ObjectDB, then serialize the result. They wrap it with
 * jsonResponse unless the caller asks for the embedded form. Write operations bracket their work
 * with UndoRedoPool: prepare first, then confirm on success, or ignore and rethrow on failure.
 * Most session actions run while holding the lock on the caller's Grant.
 */
package com.lanvono.webapp.tools;

import com.lanvono.objects.System.Module;
import com.lanvono.objects.System.User;
import com.lanvono.util.Action;
import com.lanvono.util.AppLog;
import com.lanvono.util.Crosstab;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.FieldStateTransition;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Graphic;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.ScriptedGrantHooks;
import com.lanvono.util.SocialPost;
import com.lanvono.util.Tool;
import com.lanvono.util.TreeView;
import com.lanvono.util.UndoRedo;
import com.lanvono.util.UndoRedoPool;
import com.lanvono.util.View;
import com.lanvono.util.exceptions.ActionException;
import com.lanvono.util.exceptions.CreateException;
import com.lanvono.util.exceptions.CrosstabException;
import com.lanvono.util.exceptions.DeleteException;
import com.lanvono.util.exceptions.GetException;
import com.lanvono.util.exceptions.GraphException;
import com.lanvono.util.exceptions.PrintException;
import com.lanvono.util.exceptions.SearchException;
import com.lanvono.util.exceptions.UpdateException;
import com.lanvono.util.exceptions.ValidateException;
import com.lanvono.util.exceptions.ValidateSearchException;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.tools.AuditTool;
import com.lanvono.util.tools.Base64Tool;
import com.lanvono.util.tools.GoogleFirebaseTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.IndexCore;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.MarkdownTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.SearchItem;
import com.lanvono.util.tools.SocialTool;
import com.lanvono.util.tools.UIMetrics;
import com.lanvono.webapp.ObjectJson;
import com.lanvono.webapp.ObjectTreeview;
import com.lanvono.webapp.ProcessJson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON dedicated Servlet Simplicité tools
 */
public final class JSONServletTool extends JSONTool
{
	/**
	 * Reads the action from "data" and falls back to "action" (default ""), then matches it
	 * against a chain of names, many of which have a "get" alias. A name that matches nothing
	 * returns an "Unknown session action" error. Most branches lock g for their whole body; the
	 * "mon", "module" and "firebase" branches do not.
	 */
	public static String applicationService(ServletParameters params, Grant g)
	{
		String action = params.getParameter("data");
		// Tool.isEmpty is used here rather than a null test, so a "data" parameter sent with an
		// empty value still falls back to "action".
		if(Tool.isEmpty(action)) action = params.getParameter("action", "");

		if("sysparams".equals(action) || "getsysparams".equals(action))
		{
			// Holding the grant's monitor means two requests on the same session grant cannot run
			// these branches at the same time.
			synchronized (g) {
				return getSysParams(g, false).toString();
			}
		}
		else if("sysparam".equals(action) || "getsysparam".equals(action))
		{
			synchronized (g) {
				String name = params.getParameter("name");
				// Only a missing name is rejected here; an empty name is passed on to getSysParam
				// unchanged.
				if(name==null)
					return error("No name for session system parameter", ERRLEVEL_ERROR);
				
				return getSysParam(g, name).toString();
			}
		}
		else if("setsysparam".equals(action))
		{
			synchronized (g) {
				// Public sessions may read system parameters but never set them; for other
				// sessions the "save" flag is handed to jsonSetSysParam as is.
				if(!g.isPublic())
				{
					String name = params.getParameter("name");
					String value = params.getParameter("value");
					boolean save = params.getBooleanParameter("save");
					return jsonSetSysParam(g, name, value, save);
				}
				else
					return error("Unable to set session system parameter for public session", ERRLEVEL_ERROR);
			}
		}
		else if("indexsearch".equals(action))
		{
			synchronized (g) {
				return indexsearch(g, params, false);
			}
		}
		else if("undo".equals(action))
		{
			synchronized (g) {
				return undo(g, params);
			}
		}
		else if("redo".equals(action))
		{
			synchronized (g) {
				return redo(g, params);
			}
		}
		else if("getundo".equals(action))
		{
			synchronized (g) {
				return getUndo(g, params.getParameter("type", ""));
			}
		}
		else if("getredo".equals(action))
		{
			synchronized (g) {
				return getRedo(g, params.getParameter("type", ""));
			}
		}
		else if("treeview".equals(action))
		{
			synchronized (g) {
				return treeview(g, params);
			}
		}
		else if("session".equals(action) || "getsession".equals(action))
		{
			synchronized (g) {
				return jsonSessionInfo(g, params.getSession(), false);
			}
		}
		else if("info".equals(action) || "getinfo".equals(action))
		{
			synchronized (g) {
				return jsonAppInfo(g, false);
			}
		}
		else if("sysinfo".equals(action) || "getsysinfo".equals(action))
		{
			synchronized (g) {
				return jsonSysInfo(g, false);
			}
		}
		else if("logout".equals(action))
		{
			synchronized (g) {
				// Only a non-public session is invalidated, yet both kinds receive the same
				// "logout" response.
				if(!g.isPublic()) params.getSession().invalidate();
				return jsonResponse("logout", null);
			}
		}
		else if("grant".equals(action) || "getgrant".equals(action))
		{
			synchronized (g) {
				return jsonGrant(g, params.getBooleanParameter("inline_picture"), params.getBooleanParameter("web"), false);
			}
		}
		else if("user".equals(action) || "userinfo".equals(action) || "getuser".equals(action))
		{
			synchronized (g) {
				boolean inlinePicture = params.getBooleanParameter("inline_picture");
				// The login defaults to the public login. Access is allowed for the caller's own
				// login, for the public login, or when the grant can access the User object. The
				// lookup itself then runs with Grant.getAdmin(g) rather than g.
				String login = params.getParameter("login", Globals.getPublicLogin());
				if(!login.equals(g.getLogin()) && !login.equals(Globals.getPublicLogin()) && !g.accessObject("User"))
					return error("User "+login+" not granted", ERRLEVEL_ERROR);
				return jsonUser(Grant.getAdmin(g), login, inlinePicture, false);
			}
		}
		else if("text".equals(action) || "gettext".equals(action))
		{
			synchronized (g) {
				String code = params.getParameter("code");
				if(code==null)
					return error("No code for text", ERRLEVEL_ERROR);

				return jsonText(g, code);
			}
		}
		else if("texts".equals(action) || "gettexts".equals(action))
		{
			synchronized (g) {
				return jsonTexts(g);
			}
		}
		else if("listofvalue".equals(action) || "getlistofvalues".equals(action))
		{
			synchronized (g) {
				String name = params.getParameter("name");
				if(name==null)
					return error("No name for list of value", ERRLEVEL_ERROR);

				return jsonListOfValue(g, name, false);
			}
		}
		else if("menu".equals(action) || "getmenu".equals(action))
		{
			synchronized (g) {
				if(!g.isPublic()) 
					return jsonMenu(g, false);
				else
					return error("Unable to get menu for public session", ERRLEVEL_ERROR);
			}
		}
		else if("view".equals(action) || "getview".equals(action))
		{
			synchronized (g) {
				String name = params.getParameter("name");
				// The "home" flag defaults to true when the parameter is absent.
				boolean home = params.getBooleanParameter("home", true);
				View v = g.getView(name);
				if(v==null)
					return error("Unknown view "+name+" for user "+g.getLogin(), ERRLEVEL_ERROR);
				return jsonResponse("view", viewMetadataToJson(g, v, null, home));
			}
		}
		else if("password".equals(action) || "setpassword".equals(action))	
		{
			synchronized (g) {
				if(!g.isPublic())
				{
					String pwd = params.getParameter("password", "");
					// An empty or missing password is rejected before validation. When
					// ScriptedGrantHooks returns several errors, only the first one is sent back.
					if(!Tool.isEmpty(pwd))
					{
						List<String> errs = ScriptedGrantHooks.validatePassword(g, pwd);
						if(Tool.isEmpty(errs))
						{
							// The password is written through the system admin grant's temporary
							// User object, selected by the caller's user id. Its monitor is taken
							// while g is still held, so the lock order here is g first, then adm.
							Grant adm = Grant.getSystemAdmin();
							synchronized (adm) {
								User usr = (User)adm.getTmpObject("User");
								usr.select(String.valueOf(g.getUserId()));
								usr.setPassword(pwd, false);
							}
							
							return jsonResponse("password", null);
						}
						else
							return error(errs.get(0), ERRLEVEL_ERROR);
					}
					else
						return error("Empty password", ERRLEVEL_ERROR);
				}
				else
					return error("No password change for public user", ERRLEVEL_ERROR);
			}
		}
		else if("social".equals(action))
		{
			synchronized (g) {
				String object = params.getParameter("object");
				String rowid = params.getParameter("rowid");
				String post = params.getParameter("post");
				boolean act = params.getBooleanParameter("act");
				boolean audit = params.getBooleanParameter("audit");
				boolean follow = params.getBooleanParameter("follow");
				String level = params.getParameter("level");

				// A "post" parameter triggers exactly one operation on the posted JSON, chosen in
				// this order: like, unlike, status update, delete, then a new post or audit post.
				// For example, like=true with a status also present only likes the post. A like
				// value that Tool reports as neither true nor false moves on to the later checks.
				if(!Tool.isEmpty(post))
				{
					try
					{
						JSONObject p = new JSONObject(post);
						String postId = p.optString("id");

						String like = params.getParameter("like");
						boolean del = params.getBooleanParameter("del");
						String status = params.getParameter("status");

						if(Tool.isTrue(like))
							SocialTool.like(g, postId);
						else if(Tool.isFalse(like))
							SocialTool.unlike(g, postId);
						else if(!Tool.isEmpty(status))
							SocialTool.updateStatus(g, postId, status);
						else if(del)
						{
							SocialTool.delete(g, postId);
						}
						else
						{
							String msg = p.optString("message");
							String obj = p.optString("object");
							String rowId = p.optString("rowId");
							// Audit posts go through SocialTool.postAudit without the grant;
							// regular posts also pass the "pub" flag from the posted JSON.
							if(audit)
								postId = SocialTool.postAudit(postId, msg, obj, rowId);
							else
								postId = SocialTool.post(g, postId, msg, p.optBoolean("pub"), obj, rowId);
						}

						// After any non-delete operation that leaves a post id, the listing is
						// focused on that post with page -1. A delete, or an empty id, falls
						// through to the general listing below.
						if(!Tool.isEmpty(postId) && !del)
							return listSocialPosts(g, postId, object, rowid, -1, act, follow, false, audit, level);
					}
					catch (Exception e)
					{
						AppLog.warning(JSONTool.class, "JSONServletTool", "Posted message error", e, g);
						return error("Posted message error: "+e.getMessage(), ERRLEVEL_ERROR);
					}
				}

				// auditaction=start starts the audit and still returns the normal listing.
				// auditaction=progress returns a small hand-built object with the percent and the
				// escaped progress message.
				String auditaction = params.getParameter("auditaction");
				if(auditaction!=null)
				{
					if("start".equals(auditaction))
						AuditTool.start();
					else if("progress".equals(auditaction))
					{
						return jsonResponse("audit", "{\"percent\":"+AuditTool.getProgressPercent()+",\"message\":\""+JSONTool.jsonString(AuditTool.getProgressMessage())+"\"}");
					}
				}

				boolean counters = params.getBooleanParameter("counters");
				int page = params.getIntParameter("page");
				return listSocialPosts(g, null, object, rowid, page, act, follow, counters, audit, level);
			}
		}
		else if("follow".equals(action))
		{
			synchronized (g) {
				String method = params.getParameter("method");
				String param = params.getParameter("param");
				String object = params.getParameter("object");

				// method=search lists authors instead of follow relations. Any other non-empty
				// method maps to follow, unfollow, accept or deny; a name outside those four
				// reaches jsonFollow with a null author.
				if("search".equals(method))
					return listAuthors(g, param, object, params.getBooleanParameter("all"));

				if(!Tool.isEmpty(method))
				{
					SocialPost.Author a = null;
					if("follow".equals(method))
						a = SocialTool.follow(g, param);
					else if("unfollow".equals(method))
						a = SocialTool.unfollow(g, param);
					else if("accept".equals(method))
						a = SocialTool.accept(g, param);
					else if("deny".equals(method))
						a = SocialTool.deny(g, param);
					return jsonFollow(g, a);
				}

				return listFollows(g, null);
			}
		}
		else if("news".equals(action) || "getnews".equals(action))
		{
			synchronized (g) {
				return jsonNews(g, params.getBooleanParameter("inline_images"));
			}
		}
		else if("readdocument".equals(action))
		{
			synchronized (g) {
				return jsonReadDocument(g, params.getParameter("id"), true, true);
			}
		}
		else if("writedocument".equals(action))
		{
			synchronized (g) {
				String id = params.getParameter("id");
				String name = params.getParameter("name");
				String path = params.getParameter("path");
				String content = params.getParameter("content");
				String object = params.getParameter("object");
				String field = params.getParameter("field");
				String rowid = params.getParameter("rowid");
				return jsonWriteDocument(g, id, name, path, content, object, field, rowid);
			}
		}
		else if("extobject".equals(action))
		{
			synchronized (g) {
				return jsonExtObject(g, params.getParameter("name"));
			}
		}
		else if("mon".equals(action))
		{
			// The response defaults to "1". The "heap" and "perf" reports need access to the
			// Monitoring object, while any other m value only records statistics through UIMetrics
			// and returns "1".
			String m = params.getParameter("m");
			String resp = "1";
			if(("heap".equals(m) || "perf".equals(m)) && !g.accessObject("Monitoring"))
				return error("Monitoring not granted", ERRLEVEL_ERROR);
			if("heap".equals(m)) {
				String type = params.getParameter("type","list");
					// type=list returns every session's heap data and can reset it; type=hist
					// returns the history for the session id given in "session".
					if("list".equals(type)) { // All heaps
						boolean reset = params.getBooleanParameter("reset",false);
						resp = UIMetrics.heapListToJSON(reset);
					} else if("hist".equals(type)) { // Mono session
						resp = UIMetrics.heapHistToJSON(params.getParameter("session"));
					}
			} else if("perf".equals(m)) {
				String type = params.getParameter("type","top");
					// type=top returns the top entries, filtered by the first character of
					// "filter" (default "C"); type=time returns timings for one service and target
					// pair.
					if("top".equals(type)) {
						boolean reset = params.getBooleanParameter("reset",false);
						char filter = params.getParameter("filter","C").charAt(0);
						resp = UIMetrics.topToJSON(reset,filter);
					} else if("time".equals(type)) {
						String service = params.getParameter("service"),
							target = params.getParameter("target");
						resp = UIMetrics.timesToJSON(service, target);
					}
			} else {
				UIMetrics.statistics(g,m);
			}
			return jsonResponse("mon", resp);
		}
		else if("module".equals(action))
			return module(g, params);
		else if ("firebase".equals(action))
		{
			// The "d" payload must be non-empty and start with "{". Otherwise the thrown "Missing
			// data" is caught and returned as "Firebase error: Missing data". JSON parse failures
			// and service failures are reported the same way.
			try
			{
				String data = params.getParameter("d");
				if(!Tool.isEmpty(data) && data.startsWith("{"))
					GoogleFirebaseTool.service(g, new JSONObject(data));
				else
					throw new Exception("Missing data");
				return jsonResponse("firebase", "true");
			}
			catch(Exception e)
			{
				return error("Firebase error: "+e.getMessage(), ERRLEVEL_ERROR);
			}
		}
		else
			return error("Unknown session action "+action, ERRLEVEL_ERROR);
	}

	/**
	 * The "object" parameter is required. The instance name defaults to "the_json_" plus the
	 * object name, so object=Customer uses "the_json_Customer". A new ObjectJson over g is built
	 * per request. Any action outside the listed names, including the default empty action, is
	 * passed to o.action as a custom action.
	 */
	public static String businessObjectService(ServletParameters params, Grant g)
	{
		String obj = params.getParameter("object");
		if(Tool.isEmpty(obj))
			return error("No object", ERRLEVEL_ERROR);

		String inst = params.getParameter("inst", "the_json_"+obj);

		String action = params.getParameter("action", "");
		ObjectJson o = new ObjectJson(g);
		if("metadata".equals(action))
		{
			int ctx = params.getIntParameter("context");
			if(ctx==0) 
				ctx = 0; 
			String ctxparam = params.getParameter("contextparam");
			// The context parameter is split on colons, so "a:b" becomes ["a","b"]; an empty or
			// missing value passes null.
			return o.metadata(obj, inst, ctx, !Tool.isEmpty(ctxparam) ? ctxparam.split(":") : null, null);
		}
		else if("get".equals(action))
			return o.get(obj, inst, params);
		else if("search".equals(action))
			return o.search(obj, inst, params);
		else if("count".equals(action))
			return o.count(obj, inst, params);
		else if("update".equals(action))
			return o.update(obj, inst, params);
		else if("create".equals(action))
			return o.create(obj, inst, params);
		else if("delete".equals(action))
			return o.delete(obj, inst, params);
		else if("setparameter".equals(action))
			return o.setParameter(obj, inst, params);
		else if("getparameter".equals(action))
			return o.getParameter(obj, inst, params);
		else if("completion".equals(action))
			return o.completion(obj, inst, params);
		else if("filters".equals(action))
			return o.filters(obj, inst, params);
		else if("document".equals(action))
			return o.document(obj, inst, params);
		else if("selectrow".equals(action))
			return o.selectRow(obj, inst, params);
		else if("populate".equals(action))
			return o.populate(obj, inst, params);
		else if("indexsearch".equals(action))
			return o.indexsearch(obj, inst, params);
		else if("updateall".equals(action))
			return o.updateAll(obj, inst, params);			
		else if("deleteall".equals(action))
			return o.deleteAll(obj, inst, params);
		else if("getlinkedlist".equals(action))
			return o.getLinkedList(obj, inst, params);
		else if("setlist".equals(action))
			return o.setList(obj, inst, params);
		else if("print".equals(action))
			return o.print(obj, inst, params);
		else if("prefs".equals(action))
			return o.preferences(obj, inst, params);
		else if("help".equals(action))
			return o.help(obj, inst, params);
		else if("crosstab".equals(action))
			return o.crosstab(obj, inst, params);
		else if("crosstabcubes".equals(action))
			return o.crosstabcubes(obj, inst, params);
		else if("graph".equals(action))
			return o.graph(obj, inst, params);
		else if("chart".equals(action))
			return o.chart(obj, inst, params);
		else if("predef".equals(action))
			return o.predefinedSearch(obj, inst, params);
		else
			return o.action(obj, inst, params); // Finally try an action
	}

	/**
	 * The "process" parameter is required, and the action defaults to "start". Process-level
	 * actions (metadata, start, abort, road) need no step. The remaining actions also read "step"
	 * and "aid".
	 */
	public static String businessProcessService(ServletParameters params, Grant g)
	{
		String pcs = params.getParameter("process");
		if(Tool.isEmpty(pcs))
			return error("No process", ERRLEVEL_ERROR);

		ProcessJson p = new ProcessJson(g);
		String action = params.getParameter("action", "start");
		String processId = params.getParameter("pid");
		boolean road = params.getBooleanParameter("road");
		String object = params.getParameter("object");
		String rowid = params.getParameter("rowid");

		if("metadata".equals(action))
			return p.metadata(pcs);
		else if("start".equals(action))
			return p.start(pcs, object, rowid, road, params);
		else if("abort".equals(action))
			return p.abort(pcs, processId);
		else if("road".equals(action))
			return p.road(pcs, processId);
		else
		{
			String step = params.getParameter("step");
			String activityId = params.getParameter("aid");
			
			// Specific actions
			if("read".equals(action))
				return p.read(pcs, processId, step, activityId, road, params);
			else if("open".equals(action))
				return p.open(pcs, processId, step, activityId, road, params);
			else if("lock".equals(action))
				return p.lock(pcs, processId, step, activityId, road, params);
			else if("unlock".equals(action))
				return p.unlock(pcs, processId, step, activityId, road, params);
			else if("cancel".equals(action))
				return p.cancel(pcs, processId, step, activityId, road, params);
			else if("back".equals(action))
				return p.back(pcs, processId, step, activityId, road, params);

			// Any other action string is passed to validate as the action name, so validation is
			// the fallback for every unrecognised step action.
			return p.validate(pcs, processId, step, activityId, action, road, params);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Session information
	public static JSONObject session(Grant g, HttpSession session, boolean picture, String dateformat)
	{
		// The user picture is loaded only when asked for, and the "picture" key is added only when
		// a data URL was produced.
		DocumentDB p = picture ? g.getPicture() : null;
		String ps = p!=null ? p.getDataURL(true) : null;
		// The servlet session interval is in seconds, so "timeout" is in minutes: for example,
		// 1800 gives 30. "expires" is the last access time in milliseconds plus that interval
		// times 1000. All dates are formatted with the caller's dateformat.
		JSONObject json = new JSONObject()
			.put("sessionid", g.getSessionId())
			.put("timeout", session.getMaxInactiveInterval()/60)
			.put("created",
				Tool.dateTimeToFormat(Tool.toDatetime(new Date(session.getCreationTime())), dateformat))
			.put("lastaccess",
				Tool.dateTimeToFormat(Tool.toDatetime(new Date(session.getLastAccessedTime())), dateformat))
			.put("expires",
				Tool.dateTimeToFormat(Tool.toDatetime(new Date(session.getLastAccessedTime()+session.getMaxInactiveInterval()*1000)), dateformat))
			.put("timezone", Tool.getTimeZone(false))
			.put("authtoken", g.getAuthToken())
			.put("authtokenexpires",
				Tool.dateTimeToFormat(Tool.toDatetime(new Date(g.getAuthTokenExpiry())), dateformat))
			.put("login", g.getLogin())
			.put("firstname", g.getFirstName())
			.put("lastname", g.getLastName())
			.put("lang", g.getLang())
			.put("langiso", g.getLang_ISO_639_1());
			
		if(ps!=null) json.put("picture", ps);
			
		return json;
	}

	////////////////////////////////////////////////////////////////////////////
	// Business object

	private static void setObjectFilters(ObjectDB obj, ServletParameters params)
	{
		// With no request parameters, every filter is cleared. Otherwise filters are read from the
		// request through ServletTool, which is given the "__" marker.
		if (params == null) obj.resetFilters();
		else ServletTool.setObjectFiltersFromRequest(obj, params, "__");
	}

	/**
	 * Builds the context array passed to initWebService. "parent" wins over "view": a parent gives
	 * [parent, parent_inst, parent_field, parent_rowid], a view gives [view, view_item,
	 * view_home], and neither gives null. The same array is returned so that list() sees the same
	 * context.
	 */
	private static String[] setSearchContext(ObjectDB obj, int context, ServletParameters params) {
		String[] p = null;
		String parent = params!=null ? params.getParameter("parent") : null;
		String view = params!=null ? params.getParameter("view") : null;
		if (parent != null)
			p = new String[] {parent, params.getParameter("parent_inst"), params.getParameter("parent_field"), params.getParameter("parent_rowid")};
		else if (view != null)
			p = new String[] {view, params.getParameter("view_item"), params.getParameter("view_home")};
		JSONTool.initWebService(obj, context, p, true, null);
		return p;
	}

	/**
	 * Follows a fixed order: reset values, apply filters, set the search context, validate, then
	 * list. Validation runs only for UI instances that are not panel instances; its error messages
	 * are translated by getErrors and thrown as ValidateSearchException.
	 */
	public static String search(ObjectDB obj, int context, ServletParameters params, boolean timestamps, Parameters.InlineParam inlines, boolean embedded, boolean metadata, boolean visibleOnly, String edit) throws ValidateSearchException
	{
		// Init search parameters
		obj.resetValues();
		setObjectFilters(obj, params);
		String[] searchParams = setSearchContext(obj, context, params);

		// Validate as a UI search
		if (obj.isUIInstance() && !obj.isPanelInstance())
		{
			String[] errs = getErrors(obj, obj.validateSearch(), metadata);
			if(errs!=null) throw new ValidateSearchException(errs);
		}

		// List search results
		String p = params == null ? null : params.getParameter("page");
		// A missing or empty page means -1. A non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		if(Tool.isEmpty(p)) p = "-1";
		int page = Integer.parseInt(p);
		boolean hist = params != null && params.getBooleanParameter("_hist");
		boolean totals = params != null && params.getBooleanParameter("_totals");
		// The ternary binds after the &&, so the "_social" flag is read only when the object is
		// social and parameters exist; every other case gives false.
		boolean social = obj.isSocial() && params != null ? params.getBooleanParameter("_social") : false;
		// Timestamps in the listing depend only on the update context, not on the timestamps
		// argument.
		boolean timestamp = context == ObjectCore.CONTEXT_UPDATE;
		boolean groupby = params != null && params.getBooleanParameter("_groupby");
		boolean partial = params != null && params.getBooleanParameter("_partial");
		String res = list(obj, context, searchParams, page, inlines, embedded, metadata, hist, totals, social, timestamp, visibleOnly, edit, groupby, partial);
		return embedded ? res : jsonResponse("search", res);
	}

	/**
	 * Prepares the object exactly like search but skips validation. The embedded count is wrapped
	 * under the "search" key, the same as search.
	 */
	public static String count(ObjectDB obj, int context, ServletParameters params, boolean embedded)
	{
		// Init search parameters
		obj.resetValues();
		setObjectFilters(obj, params);
		setSearchContext(obj, context, params);
		// Compute count
		String res = count(obj);
		return embedded ? res : jsonResponse("search", res);
	}

	/**
	 * When a specific object is named, access to it is checked first. A SearchException is turned
	 * into an error response listing its messages, while the embedded and metadata flags pass
	 * through unchanged.
	 */
	public static String indexsearch(Grant g, ServletParameters params, boolean embedded) 
	{
		String obj = params.getParameter("object");
		if(obj!=null && !g.accessObject(obj)) return error("Object "+obj+" not granted", ERRLEVEL_ERROR);

		// Metadata only requested
		boolean metadata = params.getBooleanParameter("_md");
		// Request parameter inlining
		Parameters.InlineParam inlines = new Parameters.InlineParam(params);
		
		try
		{
			return indexsearch(g, obj, params.getParameter("request"), inlines, embedded, metadata);
		}
		catch(SearchException e)
		{
			return errors(e.getMessages(), ERRLEVEL_ERROR);
		}
	}

	/**
	 * Three request forms are handled. "in:domain:<domain>[:all]" searches a domain, limited to
	 * the caller's login unless the fourth segment is "all". "in:docs:<obj;obj> <text>" searches
	 * the given objects. Anything else searches the index, optionally limited to oneObject.
	 */
	public static String indexsearch(Grant g, String oneObject, String req, Parameters.InlineParam inlines, boolean embedded, boolean metadata) throws SearchException 
	{
		try {
			if(metadata) {
				String md = indexMetaDataToJson(g);
				return embedded ? md : jsonResponse("result", md);
			} else {
				// Search in the index
				List<String> objs = new ArrayList<>(1);
				List<SearchItem> rs = null;
				if(req != null && req.startsWith("in:")) {
					String[] r = req.split("[:]");
					if(req.startsWith("in:domain:")) {
						String domain = r.length > 2 ? r[2] : null;
						if(domain != null && !Tool.isEmpty(domain)) {
							String all = r.length > 3 ? r[3] : null;
							String login = "all".equals(all) ? null : g.getLogin();
							rs = IndexCore.searchDomain(g, domain, login);
						}
					} else if(req.startsWith("in:docs:") && r.length > 2) {
						// For "in:docs:Order;Invoice foo", r[2] is "Order;Invoice foo" and the
						// space is at index 13. objs becomes [Order, Invoice] and the text is "
						// foo", leading space kept. Without a space, rs stays null and the result
						// is an empty array.
						int i = r[2].indexOf(' ');
						if(i > 0) {
							String[] list = r[2].substring(0, i).split(";");
							String text = r[2].substring(i);
							for(i=0; list != null && i < list.length; i++) {
								objs.add(list[i]);
							}
							rs = IndexCore.searchIndex(g, text, objs);
						}
					}
				} else {
					if(!Tool.isEmpty(oneObject)) objs.add(oneObject);
					rs = IndexCore.searchIndex(g, req, objs);
				}
				// Compile result
				StringBuilder res = new StringBuilder("[");
				if(rs != null) {
					for(int i=0; i<rs.size(); i++) {
						SearchItem r = rs.get(i);
						ObjectDB o = g.getMainObject(r.object);
						synchronized(o) {
							if(r.values == null) {
								o.resetFilters();
								if(!o.select(r.row_id)) continue;
							} else {
								o.setValues(r.values);
							}
							// The builder starts as "[" with length 1, so a comma is written only
							// before the second and later entries.
							if(res.length() > 1) res.append(",");
							res.append("{").append(jsonStringDeclaration("object", r.object));
							res.append(",").append(jsonStringDeclaration("row_id", r.row_id));
							res.append(",").append(jsonStringDeclaration("key", r.ukey));
							res.append(",").append(jsonStringDeclaration("score", r.score));
							// Responsive sessions get a display label, a user key value truncated
							// through getUserKeyList with 50, and an optional icon. Other sessions
							// get the raw index data plus all field values.
							if(g.isResponsive()) {
								res.append(",").append(jsonStringDeclaration("label", o.getDisplay()));
								res.append(",").append(jsonStringDeclaration("value", o.getUserKeyList(null, true, 50)));
								String icon = o.getIconCode();
								if(!Tool.isEmpty(icon))
									res.append(",").append(jsonStringDeclaration("icon", icon));
							} else {
								res.append(",").append(jsonStringDeclaration("value", r.data));
								res.append(",").append(jsonDeclaration("data", fieldsToJson(o, inlines, null, false, false)));
							}
							res.append("}");
						}
					}
				}
				res.append("]");

				return embedded ? res.toString() : jsonResponse("result", res.toString());
			}
		} catch(Exception e) {
			throw new SearchException(e.getMessage());
		}	
	}

	/**
	 * Loads the row in update context, applies the posted field values, and recalculates with
	 * populate(true) without saving. The updated field values are then returned. Any failure
	 * becomes a GetException that keeps only the message.
	 */
	public static String populate(ObjectDB obj, ServletParameters params, Parameters.InlineParam inlines, boolean embedded) throws GetException
	{
		// Return recalculated and repopulated data as JSON data

		try
		{
			String rowId = ServletTool.getRowIdFromParameters(obj, params);
			// Load row
			ServletTool.selectObjectContext(obj, rowId, ObjectCore.CONTEXT_UPDATE);
			// Set field values
			ServletTool.setObjectFieldsFromParameters(obj, params, "__");
			// Populate calculated and computed fields
			obj.populate(true);
			// Return JSON
			String json = fieldsToJson(obj, inlines, null, false, false);
			return embedded ? json : jsonResponse("populate", json);
		}
		catch(Exception e)
		{
			throw new GetException(e.getMessage());
		}
	}

	/**
	 * Shorthand that keeps timestamps on, uses no inlining, and returns the wrapped "create"
	 * response.
	 */
	public static String create(ObjectDB obj, ServletParameters params) throws ValidateException, CreateException, GetException
	{
		return create(obj, params, true, null, false);	
	}
	
	public static String create(ObjectDB obj, ServletParameters params, boolean embedded) throws ValidateException, CreateException, GetException
	{
		return create(obj, params, true, null, embedded);
	}

	/**
	 * Selects a blank row in create context and applies the posted fields. It validates, then
	 * saves. Validation errors throw ValidateException, and an error message from save throws
	 * CreateException. A non-error save message is kept with the validation messages and returned
	 * to the client. The created row is then read back in update context, so the response matches
	 * an update response.
	 */
	public static String create(ObjectDB obj, ServletParameters params, boolean timestamps, Parameters.InlineParam inlines, boolean embedded) throws ValidateException, CreateException, GetException
	{
		try
		{
			// Create a new row
			UndoRedoPool.prepareUndoRedo(obj);
			ServletTool.selectObjectContext(obj, ObjectField.DEFAULT_ROW_ID, ObjectCore.CONTEXT_CREATE);
			ServletTool.setObjectFieldsFromParameters(obj, params, "__");
			// Metadata only requested?
			boolean metadata = params==null ? false : params.getBooleanParameter("_md");

			// Validate before saving
			obj.setRowId(ObjectField.DEFAULT_ROW_ID);
			List<String> msgs = obj.validate();
			String[] errs = getErrors(obj, msgs, metadata);
			if(errs!=null) throw new ValidateException(errs);

			String msg = obj.save();
			String err = getError(obj, msg, metadata);
			if(err!=null) throw new CreateException(err);
			if(!Tool.isEmpty(msg))
			{
				if(msgs==null) msgs = new ArrayList<String>();
				msgs.add(msg);
			}

			// The undo entry is kept only when the save really changed the object; otherwise it is
			// discarded.
			if(obj.hasChanged(false))
				UndoRedoPool.confirmUndoRedo(obj);
			else
				UndoRedoPool.ignoreUndoRedo(obj);

			// Provide additional information
			String json = get(obj, obj.getRowId(), ObjectCore.CONTEXT_UPDATE, timestamps, null, inlines, true, metadata, null, obj.isSocial(), msgs, null, null, 0);
			
			return embedded ? json : jsonResponse("create", json);
		}
		catch(Exception e)
		{
			UndoRedoPool.ignoreUndoRedo(obj);
			throw e;
		}
	}

	public static String update(ObjectDB obj, ServletParameters params) throws ValidateException, UpdateException, GetException
	{
		return update(obj, params, true, null, false, null);	
	}
	
	public static String update(ObjectDB obj, ServletParameters params, boolean embedded) throws ValidateException, UpdateException, GetException
	{
		return update(obj, params, true, null, embedded, null);	
	}
	
	public static String update(ObjectDB obj, ServletParameters params, TreeView tv) throws ValidateException, UpdateException, GetException
	{
		return update(obj, params, true, null, false, tv);	
	}

	/**
	 * Works in two modes. Without a tree view, it updates one row from request fields. With a tree
	 * view, it imports a JSON tree from the request body and keeps the import logs for the
	 * response. Both modes then confirm or discard the undo entry and return the row re-read in
	 * update context.
	 */
	public static String update(ObjectDB obj, ServletParameters params, boolean timestamps, Parameters.InlineParam inlines, boolean embedded, TreeView tv) throws ValidateException, UpdateException, GetException
	{
		try
		{
			UndoRedoPool.prepareUndoRedo(obj);
			String logs = null;

			// Metadata only requested?
			boolean metadata = params==null ? false : params.getBooleanParameter("_md");
			
			List<String> msgs = null;
			
			if(tv==null) {
				String rowId = ServletTool.getRowIdFromParameters(obj, params);
				// Load row
				ServletTool.selectObjectContext(obj, rowId, ObjectCore.CONTEXT_UPDATE);
				ObjectField status = obj.getStatusField(); // Transition mechanism
				// The status value is captured before the posted fields are applied. A validation
				// or save failure then restores it on the in-memory object before throwing.
				String oldStatus = status != null ? status.getValue() : null;
				// Set field values
				ServletTool.setObjectFieldsFromParameters(obj, params, "__");
				if(status != null && params != null) {
					// The transition is chosen by the "_tran" parameter and stays set on the
					// object during validate and save; it is cleared only after a successful save.
					FieldStateTransition tran = status.getStateTransition(params.getParameter("_tran"));
					obj.setCurrentTransition(tran);
				}
				// Validate before saving
				msgs = obj.validate(false);
				String[] errs = getErrors(obj, msgs, metadata);
				if(!Tool.isEmpty(errs)) {
					if(status != null) status.setValue(oldStatus);	
					throw new ValidateException(errs);
				}
				String msg = obj.save();
				String err = getError(obj, msg, metadata);
				if(err!=null) {
					if(status != null) status.setValue(oldStatus);	
					throw new UpdateException(err);
				}
				
				if(!Tool.isEmpty(msg)) {
					if(msgs==null) msgs = new ArrayList<>();
					msgs.add(msg);
				}
				if(status != null)
					obj.setCurrentTransition(null);
			} else {
				// TreeView JSON import
				JSONObject tree = params != null ? params.getJSONObject() : null;
				if(tree == null)
					throw new UpdateException("No data");
				logs = tv.importJSON(tree, obj);
			}
			
			if(obj.hasChanged(false))
				UndoRedoPool.confirmUndoRedo(obj);
			else
				UndoRedoPool.ignoreUndoRedo(obj);

			// Provide additional information
			String json = get(obj, obj.getRowId(), ObjectCore.CONTEXT_UPDATE, timestamps, null, inlines, true, metadata, null, obj.isSocial(), msgs, tv, null, -1);

			// Import logs, when present, go into the wrapped response as jsonResponse's third
			// argument; the embedded form drops them.
			return embedded ? json : jsonResponse("update", json, logs);
		}
		catch(Exception e)
		{
			UndoRedoPool.ignoreUndoRedo(obj);
			throw e;
		}
	}

	public static String delete(ObjectDB obj, ServletParameters params) throws GetException, DeleteException
	{
		return delete(obj, params, false);	
	}
	
	/**
	 * Selects the row in delete context and deletes it. Only an error message from delete aborts,
	 * with DeleteException. The undo entry is confirmed before the small response is built, so
	 * undo and redo info reflects the deletion.
	 */
	public static String delete(ObjectDB obj, ServletParameters params, boolean embedded) throws GetException, DeleteException
	{
		try
		{
			UndoRedoPool.prepareUndoRedo(obj);
			String rowId = ServletTool.getRowIdFromParameters(obj, params);
			// Load row
			ServletTool.selectObjectContext(obj, rowId, ObjectCore.CONTEXT_DELETE);
			// Delete the row
			String msg = obj.delete();
			String err = getError(obj, msg, false);
			if(err!=null) throw new DeleteException(err);
			UndoRedoPool.confirmUndoRedo(obj);

			String json = "{"+jsonStringDeclaration("row_id", obj.getRowId());
			String ur = jsonUndoRedo(obj);
			if (ur!=null) json += ","+ur;
			json += "}";
	
			return embedded ? json : jsonResponse("delete", json);
		}
		catch(Exception e)
		{
			UndoRedoPool.ignoreUndoRedo(obj);
			throw e;
		}
	}

	/**
	 * Bulk update needs canUpdateAll. When row selection is enabled and a selection list exists
	 * but is empty, it stops with the NO_SELECTION#WARNING code. A warning from preUpdateAll does
	 * not stop the run; only an error message does.
	 */
	public static String updateAll(ObjectDB obj, ServletParameters params, boolean embedded)
		throws UpdateException
	{
		try
		{
			UndoRedoPool.prepareUndoRedo(obj);
			if(!obj.canUpdateAll()) throw new UpdateException("Object "+obj.getName()+" not granted for bulk update");

			List<String> ids = obj.getSelectedIds();
			if(obj.canSelectRow() && ids != null && ids.isEmpty())
				throw new UpdateException("NO_SELECTION#WARNING");

			String err = obj.preUpdateAll();
			if(!Tool.isEmpty(err) && Message.isError(err)) throw new UpdateException(err);

			// Rows are validated in the update context
			params.setParameter("context", String.valueOf(ObjectCore.CONTEXT_UPDATE));
			ObjectField status = obj.getStatusField(); // Transition mechanism
			if(status != null) {
				FieldStateTransition tran = status.getStateTransition(params.getParameter("_tran"));
				obj.setCurrentTransition(tran);
			}

			// Selected ids are used when selection is enabled and a list exists; otherwise the
			// current search is run and column 0 of each result row is taken as the row id.
			List<String[]> list = obj.canSelectRow() && ids != null ? null : obj.search(false);
			int success = 0;
			int total = list == null ? ids.size() : list.size();
			for(int i=0; i < total; i++)
			{ 
				// Rows are handled one by one. A row that cannot be loaded is skipped, and a row
				// that fails validation or save is simply not counted, so one bad row never stops
				// the batch.
				try
				{
					String rowId = list == null ? ids.get(i) : list.get(i)[0];
					// Load row
					ServletTool.selectObjectContext(obj, rowId, ObjectCore.CONTEXT_UPDATE);
					// Set field values
					ServletTool.setObjectFieldsFromParameters(obj, params, "__");
					String[] errs = getErrors(obj, obj.validate(), false);
					if(Tool.isEmpty(errs))
					{
						err = getError(obj, obj.save(), false);
						if(err==null) success++;
					}
				}
				catch(GetException ge)
				{
					// Keep going
				}
			}
			
			obj.postUpdateAll();
			
			if(status != null)
				obj.setCurrentTransition(null);

			UndoRedoPool.confirmUndoRedo(obj);

			// The summary counts saved rows against candidates: 3 saved out of 5 gives "3/5 "
			// followed by the translated UPDALLRES text.
			String msg = success+"/"+total+" " + obj.getGrant().T("UPDALLRES");
			String json = "{"+JSONTool.jsonStringDeclaration("msg", msg);
			String ur = jsonUndoRedo(obj);
			if (ur!=null) json += ","+ur;
			json += "}";

			return embedded ? json : jsonResponse("updateAll", json);
		}
		catch (Exception e)
		{
			UndoRedoPool.ignoreUndoRedo(obj);
			throw e;
		}
	}

	/**
	 * Bulk delete needs canDeleteAll and has the same empty-selection check as updateAll. Unlike
	 * updateAll, any non-empty message from preDeleteAll aborts, warnings included.
	 */
	public static String deleteAll(ObjectDB obj, ServletParameters params, boolean embedded)
		throws DeleteException
	{
		try
		{
			UndoRedoPool.prepareUndoRedo(obj);
			if(!obj.canDeleteAll()) throw new DeleteException("Object "+obj.getName()+" not granted for bulk deletion");

			List<String> selectedIds =obj.getSelectedIds(); 
			if(obj.canSelectRow() && selectedIds != null && selectedIds.isEmpty())
				throw new DeleteException("NO_SELECTION#WARNING");
			
			String err = obj.preDeleteAll();
			if(!Tool.isEmpty(err)) throw new DeleteException(err);
			
			StringBuilder errors = new StringBuilder();
			int count = 0;
			int total = 0;
			List<String[]> rows = obj.canSelectRow() && selectedIds != null ? null : obj.search(false);
			// Walks the search results when they exist, otherwise the selected ids. Rows that can
			// no longer be selected are skipped and not counted in total.
			for(int i=0; (rows != null && i<rows.size()) || (selectedIds != null && i<selectedIds.size()); i++)
			{ 
				String rowId = rows != null ? rows.get(i)[0] : selectedIds.get(i);
				if(obj.select(rowId)) {
					total++;
					// Each failure is recorded as a rowId-to-message pair; for example, 4
					// selectable rows with one failing give count 3, total 4, and one entry in
					// "errors".
					err = getError(obj, obj.delete(), false);
					if(err != null) {
						if(errors.length() > 0) errors.append(",");
						errors.append(jsonStringDeclaration(rowId, err));
					} else {
						count++;
						obj.listUnselectId(rowId);
						if(rows == null)
							i--; // Stay on the same index for next loops if we don't search a list of rows
					}
				}
			}

			obj.postDeleteAll();
			
			UndoRedoPool.confirmUndoRedo(obj);

			String ur = jsonUndoRedo(obj);
			String json = "{"+jsonDeclaration("count", count)+","
				+ jsonDeclaration("total", total)
				+ (errors.length() > 0 ? ",\"errors\":{"+errors+"}" : "")
				+ (ur!=null ? ","+ur : "")
				+ "}";

			return embedded ? json : jsonResponse("deleteAll", json);
		}
		catch (Exception e)
		{
			UndoRedoPool.ignoreUndoRedo(obj);
			throw e;
		}
	}

	public static String crosstab(ObjectDB obj, Crosstab c, ServletParameters params)
		throws CrosstabException
	{
		return crosstab(obj, c, params, false);
	}

	public static String crosstab(ObjectDB obj, Crosstab c, ServletParameters params, boolean embedded)
		throws CrosstabException
	{
		// "ztree" chooses the tree-shaped JSON over the flat form; the crosstab is rebuilt from
		// the request filters every time.
		boolean tree = params.getBooleanParameter("ztree");

		// Init search parameters
		setObjectFilters(obj, params);
		
		// Update crosstab settings
		String zcaption = params.getParameter("zcaption");
		if(zcaption!=null) c.setCaption(zcaption);
		String zstotal = params.getParameter("zstotal");
		if(!Tool.isEmpty(zstotal)) c.setSubtotalVisible(Tool.isTrue(zstotal));
		String zstcolor = params.getParameter("zstcolor");
		if(!Tool.isEmpty(zstcolor)) c.setSubtotalColor(zstcolor);

		// Update axis settings (added, changed, removed, reordered)
		String axis = params.getParameter("zaxis");
		if(axis!=null)
		{
			// "zaxis" is a JSON array of entries with name, order, hidden, and optional method and
			// type. Each name is looked up first among value axes, then column axes, then line
			// axes. Names that match no axis are ignored.
			JSONArray list = new JSONArray(axis);
			for(int i=0; list!=null && i<list.length(); i++)
			{
				JSONObject x = list.getJSONObject(i);
				String name = x.optString("name");
				if(name!=null)
				{
					// Order defaults to 1 and hidden to false when the entry omits them.
					int order = x.optInt("order",1);
					boolean hidden = x.optBoolean("hidden", false);
					// Try to find value axes with the given name
					Crosstab.Axis a = c.getAxisForFullInput('V', name);
					if(a!=null)
					{
						// Found a value axis
						a.m_hidden = hidden;
						a.m_order = order;
						// Only the first character of "method" is kept.
						if(x.has("method")) a.m_method = x.getString("method").charAt(0);
						// Reinsert it at the right order
						List<Crosstab.Axis> as = c.getValueAxis(true);
						as.remove(a);
						int n = 0;
						while(n<as.size() && as.get(n).m_order<order) n++;
						as.add(n,a);
					}
					else
					{	
						// The requested type defaults to "C". A column or line axis whose m_type
						// differs from it moves to the other list and takes that type; otherwise
						// it is reinserted into its own list.
						char tp = x.optString("type", "C").charAt(0);
						// Try to find column axes with the given name
						a = c.getAxisForFullInput('C', name);
						if(a!=null)
						{
							// Found a column axis
							c.getColumnAxis(true).remove(a);
							a.m_hidden = hidden;
							a.m_order = order;
							// Find if it has to change list and reinsert it at the right order
							List<Crosstab.Axis> as = null;
							if(a.m_type!=tp)
							{
								a.m_type = tp;
								as = c.getLineAxis(true);
							}
							else
								as = c.getColumnAxis(true);
							int n = 0;
							while(n<as.size() && as.get(n).m_order<order) n++;
							as.add(n,a);
						}
						else
						{
							a = c.getAxisForFullInput('L', name);
							if(a!=null)
							{
								// Found a line axis
								c.getLineAxis(true).remove(a);
								a.m_hidden = hidden;
								a.m_order = order;
								// Find if it has to change list and reinsert it at the right order
								List<Crosstab.Axis> as = null;
								if(a.m_type!=tp)
								{
									a.m_type = tp;
									as = c.getColumnAxis(true);
								}
								else
									as = c.getLineAxis(true);
								int n = 0;
								while(n<as.size() && as.get(n).m_order<order) n++;
								as.add(n,a);
							}
						}
					}
				}
			}
		}
		
		// All values axis graphic
		String chart = params.getParameter("zgraph");
		// "zgraph" sets one chart for all value axes; "zgraph_<fullInput>" below overrides it for
		// a single value axis.
		if(chart!=null) c.setChart(chart);

		// Graphic size
		String w = params.getParameter("zwidth");
		if(w!=null) c.setChartWidth(w);		
		String h = params.getParameter("zheight");
		if(h!=null) c.setChartHeight(h);
		
		// Specific value axis graphic
		List<Crosstab.Axis> v = c.getValueAxis(true);
		if(v!=null)
		{
			for(Crosstab.Axis a : v)
			{
				chart = params.getParameter("zgraph_"+a.m_fullInput);
				if(chart!=null) a.m_chart = chart;
			}
		}
		
		// Build crosstab
		c.build(obj);

		// The JSON is produced from the built crosstab before c.clear() runs, so clearing does not
		// affect the returned string.
		String json = tree ? c.toJSONTree() : c.toJSON();
		c.clear();
		
		return embedded ? json.toString() : jsonResponse("crosstab", json.toString());
	}

	public static String crosstabcubes(ObjectDB obj, Crosstab c, ServletParameters params) throws CrosstabException
	{
		return crosstabcubes(obj, c, params, false);
	}
	
	public static String crosstabcubes(ObjectDB obj, Crosstab c, ServletParameters params, boolean embedded)
		throws CrosstabException
	{
		// Init search parameters
		setObjectFilters(obj, params);
		
		// Build crosstab cubes panel
		c.build(obj);

		// Builds the crosstab from the request filters and returns its cubes JSON, clearing the
		// crosstab after the JSON is produced.
		String json = c.toJSONCubes();
		c.clear();
		
		return embedded ? json.toString() : jsonResponse("crosstab", json.toString());
	}

	public static String graph(ObjectDB obj, Graphic g, ServletParameters params)
		throws GraphException
	{
		return graph(obj, g, params, false);
	}

	public static String graph(ObjectDB obj, Graphic g, ServletParameters params, boolean embedded)
		throws GraphException
	{
		// Init search parameters
		setObjectFilters(obj, params);

		StringBuilder json = new StringBuilder();
		return embedded ? json.toString() : jsonResponse("graph", json.toString());
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Action
	
	public static String action(ObjectDB obj, Action action, ServletParameters params, boolean embedded)
		throws ActionException
	{
		// Only synchronous actions (ASYNC_NONE) take part in undo/redo; asynchronous ones skip
		// both prepare and confirm.
		boolean undoable = action.getAsync()==Action.ASYNC_NONE;

		try {
			if(undoable) UndoRedoPool.prepareUndoRedo(obj);
			
			if (!action.isServerSide())
				throw new ActionException(action.getName()+" is not a server-side action (method or expression)");

			String rowId = ServletTool.getRowIdFromParameters(obj, params);
			// An empty id or the default row id means the action runs without a row. Otherwise the
			// row must exist, and its values are kept to fill URL templates later.
			if(Tool.isEmpty(rowId) || rowId.equals(ObjectField.DEFAULT_ROW_ID)) rowId = null;
			
			String[] row = null;
			if (rowId != null) {
				obj.resetFilters();
				if(!obj.select(rowId)) throw new ActionException("Action "+action.getName()+": no row found for rowid="+rowId);
				row = obj.getValues();
			}

			// "values" is a JSON object of field inputs. Array values are joined without a
			// separator, and scalars are converted with toString. For example,
			// {"f":["a","b"],"g":3} gives f="ab" and g="3"; an explicit JSON null becomes the text
			// "null".
			String values = params.getParameter("values");
			Map<String, String> v = null;
			if(!Tool.isEmpty(values)) {
				v = new HashMap<>();
				JSONObject o = new JSONObject(values);
				String[] fields = JSONObject.getNames(o);
				for(int i=0; fields!=null && i<fields.length; i++) {
					String field = fields[i];
					JSONArray a = o.optJSONArray(field);
					if(a!=null) {
						String val = "";
						for(int j=0; j<a.length(); j++)
							val += a.optString(j, "");
						v.put(field, val);
					} else {
						Object val = o.opt(field);
						if(val!=null)
							v.put(field, val.toString());
					}
				}
			}

			// Invoke the action
			String res;
			try
			{
				// The current action name is set only for the invocation and cleared in finally,
				// even when the action throws. A null result becomes "".
				obj.setCurrentAction(action.getName());
				res = obj.invokeAction(action, v);
				if(res==null) res = "";
			}
			catch(Exception e) {
				throw new ActionException(e.getMessage());
			} finally {
				obj.setCurrentAction(null);
			}

			String url = null;
			// A JavaScript or redirect result is moved into "url" and the result itself is
			// dropped. A redirect target first gets its URL filled from the row. Otherwise an
			// action with a configured URL gets url and target while keeping its result.
			if (HTMLTool.isJavascriptStatement(res)) {
				// Javascript expression returned, value deported to "url"
				url = "{"+JSONTool.jsonStringDeclaration("url", res)+"}";
				res = null;
			} else if (HTMLTool.isRedirectStatement(res)) {
				// redirect URL returned, value deported to "url"
				url = "{"+JSONTool.jsonStringDeclaration("url", obj.prepareActionURL(HTMLTool.getURLFromRedirectStatement(res), row))+"}";
				res = null;
			} else if(!Tool.isEmpty(action.getURL())) {
				url = "{"+JSONTool.jsonStringDeclaration("url", prepareActionURL(obj, row, action))
						+","+JSONTool.jsonStringDeclaration("target", prepareActionTarget(action))+"}";
			}

			if(res!=null) {
				// Process result is returned as JSON
				try {
					res = new JSONObject(res).toString();
				} catch(Exception e1) {
					try {
						res = new JSONArray(res).toString();
					} catch(Exception e2) {
						res = "\""+JSONTool.jsonString(res)+"\"";
					}
				}
			}

			// Metadata only requested?
			boolean metadata = params==null ? false : params.getBooleanParameter("_md");
			// With "_md", the result is wrapped with the object's metadata. The context is list
			// when there is no row, and update otherwise. Filters are added only without a row,
			// and the redirect is added only when a URL was built.
			if (metadata) {
				int context = rowId == null ? ObjectCore.CONTEXT_LIST : ObjectCore.CONTEXT_UPDATE;
				res = "{"
					+JSONTool.jsonDeclaration("meta",metadata(obj, context, null, row, true, true, false, null))
					+(rowId == null ? ","+JSONTool.jsonDeclaration("filters",filtersToJson(obj, false, false)) : "")
					+(url != null ? ","+JSONTool.jsonDeclaration("redirect",url) : "")
					+","+JSONTool.jsonDeclaration("data",res)
					+"}";
			}

			if(undoable) UndoRedoPool.confirmUndoRedo(obj);
			
			// The undo entry is confirmed before the final {"result": ...} wrapper is built.
			res = "{"+JSONTool.jsonDeclaration("result", res)+"}";
			return embedded ? res : jsonResponse("action", res);
		}
		catch(Exception e) {
			if(undoable) UndoRedoPool.ignoreUndoRedo(obj);
			throw e;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Document
	
	private static String print(ObjectDB obj, PrintTemplate pt, boolean all) throws PrintException
	{
		String content = "";
		try
		{
			// Fills the template from the whole current list or the current object only. A null
			// result becomes empty text, and binary output is Base64-encoded so it fits a JSON
			// string.
			Object res = all ? pt.fillWithCurrentList(obj) : pt.fillWithCurrentObject(obj);
			if(res==null) res = new String("");
			if(res instanceof String)
			{
				content = (String)res;
			}
			else if(res instanceof byte[])
			{
				content = new String(Base64Tool.encode((byte[])res));
			}
			else
			{
				content = res.toString();
			}
		}
		catch(Exception e)
		{
			throw new PrintException(e.getMessage());
		}
		// The row id appears under the row id field's own name, next to the MIME type and the
		// content.
		return "{"
		+ jsonStringDeclaration(obj.getRowIdField().getName(), obj.getRowId())+","
		+ jsonStringDeclaration("mime", pt.getMIMEType())+","
		+ jsonStringDeclaration("content", content)+"}";
		
	}

	/**
	 * Three modes are chosen from the "all" and "mailing" flags and the template's usages: a
	 * single object, the whole current list, or one print per row for mailings. Any other
	 * combination, for example mailing=true on a template without mailing usage, throws
	 * "Inconsistent print request".
	 */
	public static String print(ObjectDB obj, PrintTemplate pt, ServletParameters params, boolean embedded) throws PrintException
	{
		StringBuilder prints = new StringBuilder();		
		boolean all = params.getBooleanParameter("all");
		boolean mailing = params.getBooleanParameter("mailing");
		
		if(!all && !mailing && (pt.isForObjectUsage() || pt.isForExportUsage() || pt.isForOtherUsage()))
		{
			String rowId = ServletTool.getRowIdFromParameters(obj, params);			
			// Without a usable row id, the single print uses whatever values the object already
			// holds.
			if(!Tool.isEmpty(rowId) && !rowId.equals(ObjectField.DEFAULT_ROW_ID))
			{
				obj.resetFilters();
				obj.select(rowId);
			}
			prints.append(print(obj, pt, false));
		}
		else if(all && !mailing && (pt.isForListUsage() || pt.isForExportUsage() || pt.isForOtherUsage()))
		{
			obj.search(false);
			prints.append(print(obj, pt, true));
		}
		else if(mailing && pt.isForMailingUsage())
		{
			// Mailing output is a JSON array with one print object per search row, in search
			// order.
			List<String[]> rows = obj.search(false);
			prints.append("[");
			for(int i=0; i<rows.size(); i++) {
				obj.setValues(rows.get(i)); // Do not reselect objects
				prints.append((i==0 ? "" : ",") + print(obj, pt, false));				
			}
			prints.append("]");
		}
		else
			throw new PrintException("Inconsistent print request");

		return embedded ? prints.toString() : jsonResponse("print", prints.toString());
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Object Documentation
	
	public static String documentation(ObjectDB obj, boolean html, boolean header, boolean services, int titleLevel) throws PrintException {
		// Builds Markdown documentation for the object and converts it to a full HTML page when
		// html is true.
		String md = MarkdownTool.docForObject(obj.getGrant(), obj.getName(), header, services, titleLevel);
		return html ? MarkdownTool.toHTMLPage(obj.getName(), md) : md;
	}

	////////////////////////////////////////////////////////////////////////////
	// TreeView

	public static String treeview(Grant g, ServletParameters params) {
		// Works in two modes. With a "service" parameter, it answers tree view services from the
		// grant (getmenu needs no name). Without one, it drives the session tree view navigator
		// through "meth" and returns its state as {"result": ...}.
		String name = params.getParameter("name");
		
		// JSON treeview service handler
		String service = params.getParameter("service");
		if(service!=null)
		{
			if("getmenu".equals(service))
				return jsonResponse("treeview", TreeView.getUserMenu(g));
			
			TreeView tv = g.getTreeView(name);
			if(tv==null) return error("Unknown treeview "+name+" for user "+g.getLogin(), ERRLEVEL_ERROR);
			if("metadata".equals(service))
				return jsonResponse("treeview", tv.toJSON());

			String object = params.getParameter("object");
			String rowid = params.getParameter("rowid");
			// "page" returns one page of children, defaulting to page 0. addmenu and delmenu
			// change the user menu. Every other service value returns "true" without doing
			// anything.
			if("page".equals(service))
			{
				int page = params.getIntParameter("page", 0);
				String child = params.getParameter("child");
				return jsonResponse("treeview", tv.jsonPage(object, rowid, child, page));
			}
			if("addmenu".equals(service))
				tv.addUserMenu(object, rowid);
			else if("delmenu".equals(service))
				tv.delUserMenu(object, rowid);
			
			return jsonResponse("treeview", "true");
		}
				
		if(Tool.isEmpty(name)) return error("No TreeView name", ERRLEVEL_ERROR);
		
		// Get TreeView from session 
		ObjectTreeview otv = null;
		// Any failure to get the session tree view is reported as not granted, the same message as
		// an unknown tree name.
		try {
			otv = ServletTool.getTreeview(params.getRequest(), params.getResponse());
		} catch (Exception e) {
			return error("TreeView "+name+" not granted", ERRLEVEL_ERROR);
		}
		// The tree is looked up through the navigator's own grant, not through g.
		TreeView tv = otv.getGrant().getTreeView(name);
		if(tv == null) 
			return error("TreeView "+name+" not granted", ERRLEVEL_ERROR);
		
		StringBuilder json = new StringBuilder();
		json.append("{");
		json.append("\"result\":");
		// An empty or unknown "meth" changes nothing, so the call only returns the current state
		// for the given path.
		String meth = params.getParameter("meth", "");
		String path = params.getParameter("path", "");
		if ("load".equals(meth)) {
			otv.load(name);
		} else if ("open".equals(meth)) {
			String id = params.getParameter("id", "");
			otv.open(name, path, id);
		} else if ("refresh".equals(meth)) {
			String id = params.getParameter("id", "");
			otv.refresh(name, path, id);
		} else if ("close".equals(meth)) {
			otv.close(name, path);
		} else if ("search".equals(meth)) {
			String text = params.getParameter("text", "");
			otv.searchText(name, text);
		} else if ("next".equals(meth)) {
			otv.nextPage(name, path);
		} else if ("prev".equals(meth)) {
			otv.previousPage(name, path);
		}	
		json.append(otv.toJSON(name, path));
		
		json.append("}");
		
			
		return jsonResponse("treeview", json.toString());
		
	}

	////////////////////////////////////////////////////////////////////////////
	// Session UNDO/REDO
	
	public static String undo(Grant g, ServletParameters params) {
		// "user" undoes actions from the session's undo/redo pool, "num" times (default 1); a
		// non-numeric num throws NumberFormatException. "patch" undoes one step of the UndoRedo
		// stored in the grant parameter _UNDO_REDO_PATCH_XML_. Any other type only returns empty
		// fields.
		String type = params.getParameter("type","");
		ObjectXML xml = null;
		UndoRedo ur = null;
		UndoRedoPool urp = null;
		if("user".equals(type)) {
			urp = UndoRedoPool.getPool(g, false);
			if(urp != null) {
				// Undo the requested number of actions
				String num = params.getParameter("num");
				int n = Tool.isEmpty(num) ? 1 : Integer.parseInt(num);
				for(int i=0; i<n; i++)
					urp.undo();
				ur = urp.getForward();
				// The last object of the forward entry's undo list decides the URL the client is
				// sent to.
				xml = (ur!=null && ur.getUndo().getSize()>0 ? ur.getUndo().getObjects().get(ur.getUndo().getObjects().size()-1) : null);
			}
		} else if("patch".equals(type)) {
			ur = (UndoRedo)g.getObjectParameter("_UNDO_REDO_PATCH_XML_");
			if(ur != null) {
				xml = ur.undo(g);
			}
		}
		String url = (xml != null ? getUndoRedoURL(g, xml) : null);
		// The "u" and "r" labels come only from the user pool, so the patch type always returns
		// them as null.
		return jsonResponse("undo", "{"+JSONTool.jsonStringDeclaration("url", url)
				+","+JSONTool.jsonStringDeclaration("u", urp!=null && urp.canUndo() ? urp.getUndoLabel() : null)
				+","+JSONTool.jsonStringDeclaration("r", urp!=null && urp.canRedo() ? urp.getRedoLabel() : null)
				+"}");
	}
	
	public static String redo(Grant g, ServletParameters params) {
		String type = params.getParameter("type","");
		ObjectXML xml = null;
		UndoRedo ur = null;
		UndoRedoPool urp = null;
		if("user".equals(type)) {
			urp = UndoRedoPool.getPool(g, false);
			if(urp != null) {
				// Redo the requested number of actions
				String num = params.getParameter("num");
				int n = Tool.isEmpty(num) ? 1 : Integer.parseInt(num);
				for(int i=0; i<n; i++)
					urp.redo();
				// Mirrors undo but takes the first object of the backward entry's redo list to
				// build the URL.
				ur = urp.getBackward();
				xml = (ur!=null && ur.getRedo().getSize()>0 ? ur.getRedo().getObjects().get(0) : null);
			}
		} else if("patch".equals(type)) {
			ur = (UndoRedo)g.getObjectParameter("_UNDO_REDO_PATCH_XML_");
			if(ur != null) {
				xml = ur.redo(g);
			}
		}
		String url = (xml != null ? getUndoRedoURL(g, xml) : null);	
		return jsonResponse("redo", "{"+JSONTool.jsonStringDeclaration("url", url)
				+","+JSONTool.jsonStringDeclaration("u", urp!=null && urp.canUndo() ? urp.getUndoLabel() : null)
				+","+JSONTool.jsonStringDeclaration("r", urp!=null && urp.canRedo() ? urp.getRedoLabel() : null)
				+"}");
	}

	// To help the user determine what would be undone
	public static String getUndo(Grant g, String type) {
		// Lists at most 15 undo labels, each prefixed with the translated UNDO text, for the
		// "user" pool or the "patch" entry; any other type gives an empty list.
		int max = 15;
		StringBuilder json = new StringBuilder();
		json.append("{");
		json.append("\"result\":[");
		if("user".equals(type)) {
			UndoRedoPool urp = UndoRedoPool.getPool(g, false);
			String[] labels = urp!=null ? urp.getUndoLabels() : null;
			for(int i=0; labels!=null && i<labels.length && i<max; i++)
				json.append((i==0 ? "" : ",") + "\"" + JSONTool.jsonString(g.T("UNDO") + " "+labels[i])+"\"");	
		} else if("patch".equals(type)) {
			UndoRedo ur = (UndoRedo)g.getObjectParameter("_UNDO_REDO_PATCH_XML_");
			for(int i=0; ur != null && i<ur.getUndo().getSize() && i<max; i++) {
				ObjectXML xml = ur.getUndo().getObjects().get(i);
				json.append((i==0 ? "" : ",") + "\"" + JSONTool.jsonString(g.T("UNDO") + " "+xml.getLabel())+"\"");	
			}
		}
		json.append("]");
		json.append("}");
		return jsonResponse("getUndo", json.toString());
	}
	
	/**
	 * Lists at most 15 redo labels, each prefixed with the translated REDO text, following the
	 * same rules as getUndo.
	 */
	public static String getRedo(Grant g, String type) {
		int max = 15;
		StringBuilder json = new StringBuilder();
		json.append("{");
		json.append("\"result\":[");
		if("user".equals(type)) {
			UndoRedoPool urp = UndoRedoPool.getPool(g, false);
			String[] labels = urp!=null ? urp.getRedoLabels() : null;
			for(int i=0; labels!=null && i<labels.length && i<max; i++)
				json.append((i==0 ? "" : ",") + "\"" + JSONTool.jsonString(g.T("REDO") + " "+labels[i])+"\"");	
		} else if("patch".equals(type)) {
			UndoRedo ur = (UndoRedo)g.getObjectParameter("_UNDO_REDO_PATCH_XML_");
			for(int i=0; ur != null && i<ur.getRedo().getSize() && i<max; i++) {
				ObjectXML xml = ur.getRedo().getObjects().get(i);
				json.append((i==0 ? "" : ",") + "\"" + JSONTool.jsonString(g.T("REDO") + " "+xml.getLabel())+"\"");	
			}
		}
		json.append("]");
		json.append("}");
		return jsonResponse("getRedo", json.toString());
	}

	/**
	 * Needs access to Module, a row id and a "del" value. del=start runs deleteStart only when the
	 * module row exists, with "confirm" defaulting to false. del=status reports deletion status.
	 * Every other case returns an empty "status" object.
	 */
	private static String module(Grant g, ServletParameters params) {
		if(g.accessObject("Module")) {
			String id = params.getParameter("row_id");
			String del = params.getParameter("del");
		
			if(del != null && id != null) {
				Module module = (Module)g.getMainObject("Module");
				if("start".equals(del) && module.select(id)) {
					boolean confirm = params.getBooleanParameter("confirm",false);
					return jsonResponse("module", module.deleteStart(confirm));
				} else if("status".equals(del)) {
					return jsonResponse("module", module.deleteStatus());
				}
			}
		}
		return jsonResponse("status", "{}");
	}

	private static String getUndoRedoURL(Grant g, ObjectXML xml) {
		// Model objects get a "&modelreload=" suffix followed by the row id, so a Model update on
		// id 12 ends with "&modelreload=12".
		String reloadModel = "Model".equals(xml.getName()) ? "&modelreload=" : null;
		// Insert, upsert and update link to the form, but only when they hold exactly one data
		// item whose row id is found. Every other case links to the object's list.
		if("insert".equals(xml.getAction()) || "upsert".equals(xml.getAction()) || "update".equals(xml.getAction())) {
			String id = (xml.getData().size() == 1 ? xml.getData().get(0).searchRowId(g) : null);
			if(!Tool.isEmpty(id))
				return HTMLTool.getFormURL(xml.getName(), null, id, "nav=add")+(reloadModel != null ? reloadModel+id : "");	
		}
		return HTMLTool.getListURL(xml.getName(), null, "nav=add");
	}
	
	private static String getError(ObjectDB obj, String err, boolean metadata)
	{
		// Only error-level messages count; warnings and info return null, so callers treat them as
		// success. With metadata, the error is returned as a JSON message. Otherwise the message
		// code is translated and any extra text follows after a colon.
		if(!Tool.isEmpty(err) && Message.isError(err)) {
			if(metadata)
				return JSONTool.messageToJson(obj.getGrant(), err, obj);
			
			// Not an ID only error message with user given additional information
			String code = Message.getCode(err), lib = Message.getAdditionalMessage(err);
			return obj.getGrant().T(code) + (lib != null ? ": " + lib : "");
		}
		return null;
	}

	private static String[] getErrors(ObjectDB obj, List<String> msg, boolean metadata) {
		// Keeps only the error messages and returns null when there are none, so callers can test
		// for null. Each remaining error is formatted through getError.
		List<String> err = Message.getErrors(msg);
		if(Tool.isEmpty(err)) return null;
		String[] e = new String[err.size()];
		for(int i=0; i<err.size(); i++)
			e[i] = getError(obj, err.get(i), metadata);
		return e;
	}	
}
