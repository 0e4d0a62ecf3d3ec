/*
 * Serves a REST API over business objects. service first checks that the subclass enables the
 * servlet. It then builds a web services factory from the grant the subclass supplies, resolves
 * the object name and optional row ID from the URI path, and dispatches on the HTTP method, or on
 * a _method parameter, to get, post, put or del. A URI without an object name goes to getApp
 * instead, which returns session data, an application-wide index search or application metadata.
 * Each handler reads underscore-prefixed control parameters, hands the work to JSONServletTool,
 * logs the request and response under a shared random tag, and maps exception types to HTTP status
 * codes through sendError. Object lookup runs under a lock on the grant, and each handler runs
 * under a lock on the object instance, so requests sharing that instance are processed one at a
 * time.
 */
package com.lanvono.webapp.servlets;

import com.lanvono.objects.System.Module;
import com.lanvono.util.Action;
import com.lanvono.util.AppLog;
import com.lanvono.util.Crosstab;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.Tool;
import com.lanvono.util.TreeView;
import com.lanvono.util.exceptions.ActionException;
import com.lanvono.util.exceptions.CreateException;
import com.lanvono.util.exceptions.DeleteException;
import com.lanvono.util.exceptions.GetException;
import com.lanvono.util.exceptions.SearchException;
import com.lanvono.util.exceptions.UpdateException;
import com.lanvono.util.exceptions.ValidateException;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.webapp.Application;
import com.lanvono.webapp.WebServicesFactory;
import com.lanvono.webapp.tools.JSONServletTool;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic REST servlet
 */
public abstract class AbstractRESTServlet extends AbstractServlet {
  private static final long serialVersionUID = 1L;

  /**
   * Get the endpoint
   * @return Endpoint
   */
  protected abstract int getEndpoint();

  /**
   * Check if the servlet is enabled
   * @return Enabled yes/no
   */
  protected abstract boolean isEnabled();

  /**
   * Initialize the service and return a grant
   * @param request HTTP request
   * @param response HTTP response
   * @return Grant object
   * @throws Exception Initialization error
   */
  protected abstract Grant initService(HttpServletRequest request, HttpServletResponse response) throws Exception;

  /**
   * Get the web services factory from the request (and initialize it)
   * @param request HTTP request
   * @param response HTTP response
   * @return Ready to use services factory
   */
  private WebServicesFactory getWebServicesFactory(HttpServletRequest request, HttpServletResponse response) {
    WebServicesFactory wsf = null;
    try {
        // The subclass supplies the grant. Any exception from here down, including a non-null
        // error string from initJson, falls into the catch below and produces a 401 reply.
        Grant grant = initService(request, response);

        // Get web service factory
        wsf = ServletTool.getWebServicesFactory(grant, request, getEndpoint());

        // Initialize JSON rendering
        String err = wsf.initJson(request, response);
        // initJson reports failure by returning a message rather than throwing, so the message is
        // rethrown to reach the same 401 handling as other failures.
        if (err != null) {
        	AppLog.error(getClass(), "getWebServicesFactory", err, null, null);
        	throw new Exception(err);
        }
    } catch (Exception e) {
        // Clients sending the Lanvono header get a plain 401 JSON error with no Basic
        // challenge. Other clients also get the WWW-Authenticate header below.
        if (request.getHeader("X-Lanvono-Authorization") != null) {
            AppLog.error(getClass(), "getWebServicesFactory", "Lanvono authentication error: " + e.getMessage(), null, null);
            sendError(request, response, e.getMessage(), HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            AppLog.error(getClass(), "getWebServicesFactory", "Authentication error: " + e.getMessage(), null, null);
            // The response is reset through ServletTool before the challenge header and the JSON
            // body are written, so nothing written earlier comes before them.
            ServletTool.reset(response, false);
            String app = Globals.getApplicationName();
            // The realm falls back to "lanvono" when no application name is configured.
            response.setHeader("WWW-Authenticate", "Basic realm=\"" + (Tool.isEmpty(app) ? "lanvono" : app) + "\"");
            int status = HttpServletResponse.SC_UNAUTHORIZED;
            // The body is built by hand, with the message passed through jsonString. For example,
            // status 401 and the message bad token give {"status": 401, "error": "bad token"}.
            send(request, response, MIME_JSON, "{ \"status\": " + status + ", \"error\": \"" + JSONServletTool.jsonString(e.getMessage()) + "\" }", status);
        }
        // A null return tells service that a response has already been written and that it must
        // stop.
        return null;
    }
    return wsf;
  }

  /**
   * Send a error response to the client
   * @param request HTTP request
   * @param response HTTP response
   * @param error Error
   * @param status Status
   */
  private void sendError(HttpServletRequest request, HttpServletResponse response, String error, int status) {
    // Every handler's error path comes here. The response is reset first, the error is logged
    // under the debug code, and the status goes into both the HTTP status line and the JSON body.
    ServletTool.reset(response, false);
    AppLog.log("DCOREWS001", getClass(), "sendError", "Error: " + error);
    send(request, response, MIME_JSON, "{ \"status\": " + status + ", \"error\": \"" + JSONServletTool.jsonString(error) + "\" }", status);
  }

  /**
   * Get object from request
   * @param grant Grant
   * @param request HTTP request
   * @param response HTTP response
   * @return Object
   * @throws IOException I/O error
   */
  private ObjectDB getObject(Grant grant, HttpServletRequest request, HttpServletResponse response) throws IOException {
      // An empty context path means the webapp is deployed at the root, which moves every expected
      // segment index down by one.
      boolean root = Tool.isEmpty(request.getContextPath());
      String[] uri = split(request);
      // At the root context the object name is at index 2 and the optional row ID at index 3;
      // otherwise both shift by one. So 2–4 segments are accepted (3–5 with an application name),
      // and anything outside that range is rejected.
      if (uri.length < (root ? 2 : 3) || uri.length > (root ? 4 : 5)) {
          sendError(request, response, "Malformed URI", HttpServletResponse.SC_BAD_REQUEST);
          return null;
      }
      // With a context path, 3 segments mean there is no object name, so the application endpoint
      // answers and null stops service. 4 segments name an object at index 3 with no row ID, and 5
      // segments add the row ID at index 4.
      if (uri.length == (root ? 2 : 3)) {
          getApp(grant, request, response);
          return null;
      }

      String obj = uri[root ? 2 : 3];
      // The grant decides which objects are visible. A denied object gets the same 404 and message
      // as a missing one.
      if (!grant.accessObject(obj)) {
          sendError(request, response, "Object not found or not granted", HttpServletResponse.SC_NOT_FOUND);
          return null;
      }

      // Dedicated REST instance of the object, distinct from the one named after the object
      synchronized (grant) {
    	  // The lookup and the record selection below run under the grant lock, so concurrent
    	  // requests using the same grant don't interleave them.
    	  ObjectDB o = grant.getObject("rest_" + obj, obj);
    	  if (o != null && o.isLoaded()) {
    		  // Without a row ID segment the id is empty, so the instance keeps an empty row ID
    		  // and get later searches. If the id is empty, equals the default row ID, or selects
    		  // no record, it is only stored as the row ID and nothing is loaded. The default row
    		  // ID is the one post requires for creation.
    		  String id = uri.length == (root ? 4 : 5) ? uri[root ? 3 : 4] : "";
    		  // An addressed record is loaded, so that an update, delete or action, whose
    		  // selectObjectContext takes the instance's row ID as already selected, works on its values.
    		  if (Tool.isEmpty(id) || ObjectField.DEFAULT_ROW_ID.equals(id) || !o.selectWithoutFilters(id, false))
    		      o.setRowId(id);
    	  } else {
    	      // Setting o to null makes service stop after this 400 reply.
    	      o = null;
    	      sendError(request, response, "Unable to get object", HttpServletResponse.SC_BAD_REQUEST);
    	  }
    	  return o;
      }
  }

  /**
   * Get application metadata
   * @param grant Grant
   * @param request HTTP request
   * @param response HTTP response
   */
  private void getApp(Grant grant, HttpServletRequest request, HttpServletResponse response) {
      // The whole reply is built under the grant lock, the same lock getObject uses.
      synchronized (grant) {
          // Session meta data
          String s = ServletTool.getParamValue(request, "session");
          // The optional dateformat value applies to every date in the session reply.
          String df = ServletTool.getParamValue(request, "dateformat");
          // Any non-empty session parameter selects session data and ends the call, taking
          // precedence over _indexsearch and texts. For example, a max inactive interval of 1800
          // seconds gives a timeout of 30 and an expiry 1,800,000 ms after the last access.
          if (!Tool.isEmpty(s)) {
          	  HttpSession session = request.getSession();
          	  send(request, response, MIME_JSON,
                  "{" +
                  JSONServletTool.jsonStringDeclaration("sessionid", session.getId()) + "," +
                  JSONServletTool.jsonDeclaration("timeout", session.getMaxInactiveInterval()/60) + "," +
                  JSONServletTool.jsonStringDeclaration("created", Tool.dateTimeToFormat(Tool.toDatetime(new Date(session.getCreationTime())), df)) + "," +
                  JSONServletTool.jsonStringDeclaration("lastaccess", Tool.dateTimeToFormat(Tool.toDatetime(new Date(session.getLastAccessedTime())), df)) + "," +
                  JSONServletTool.jsonStringDeclaration("expires", Tool.dateTimeToFormat(Tool.toDatetime(new Date(session.getLastAccessedTime() + session.getMaxInactiveInterval() * 1000)), df)) + "," +
                  JSONServletTool.jsonStringDeclaration("timezone", Tool.getTimeZone(false)) + "," +
                  JSONServletTool.jsonStringDeclaration("authtoken", grant.getAuthToken()) + "," +
                  JSONServletTool.jsonStringDeclaration("authtokenexpires", Tool.dateTimeToFormat(Tool.toDatetime(new Date(grant.getAuthTokenExpiry())), df)) +
                  "}");
              return;
          }

          // Index search
          s = ServletTool.getParamValue(request, "_indexsearch");
          // This search passes null as the object name, where the per-object search in get passes
          // the object's name. It also honours the _md flag.
          if (!Tool.isEmpty(s)) {
              try {
                  ServletParameters params = new ServletParameters(request, response);
                  boolean id = params.getBooleanParameter("_inline_documents");
                  boolean it = params.getBooleanParameter("_inline_thumbnails");
                  boolean io = params.getBooleanParameter("_inline_objects");
                  boolean md = params.getBooleanParameter("_md");
                  String result = JSONServletTool.indexsearch(grant, null, s, new Parameters.InlineParam(id, it, io), true, md);
                  send(request, response, AbstractServlet.MIME_JSON, result);
                  // Monitoring is recorded only on success here. The catches below send the error
                  // without recording it.
                  Application.monitoring(params);
              } catch (SearchException e) {
                  // SearchException maps to 404, and anything else to 500.
                  sendError(request, response, e.getMessage(), HttpServletResponse.SC_NOT_FOUND);
              } catch (Exception e) {
                  sendError(request, response, e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
              }
              return;
          }

          // Application meta data
          s = null;
          // A value that Tool.isTrue accepts asks for all texts by passing null. Any other
          // non-empty value is passed to jsonTextsArray as given.
          String t = ServletTool.getParamValue(request, "texts");
          if (!Tool.isEmpty(t)) {
              if (Tool.isTrue(t)) t = null; // get all texts
              s = JSONServletTool.jsonTextsArray(grant, t);
          }

          // The default reply always carries the application info and the grant, and adds texts
          // only when requested. For example, ?texts=true gives the keys application, grant and
          // texts.
          StringBuilder r = new StringBuilder();
          r.append("{");
          r.append(JSONServletTool.jsonDeclaration("application", JSONServletTool.jsonAppInfo(grant, true)));
          r.append("," + JSONServletTool.jsonDeclaration("grant", JSONServletTool.jsonGrant(grant, true, false, true)));
          if (s != null) r.append("," + JSONServletTool.jsonDeclaration("texts", s));
          r.append("}");
          send(request, response, AbstractServlet.MIME_JSON, r.toString());
      }
  }

  /**
   * Parse JSON to update parameters from request
   * @param params Parameters
   */
  private void parseJSONBody(ServletParameters params) {
      // Each top-level key of the JSON body is copied into the parameters as string values, so
      // later JSONServletTool calls see body fields like form fields. Without a JSON body the
      // parameters stay unchanged.
      JSONObject json = params.getJSONObject();
      if (json != null) {
          for (Iterator<String> i = json.keys(); i.hasNext();) {
              String k = i.next();
              // A JSONException on one key skips only that key, and the loop continues with the
              // rest.
              try {
                  Object v = json.get(k);
                  // Scalars become one-element arrays of their string form. For example, {"age":
                  // 42, "active": true} sets age to ["42"] and active to ["true"]. A value that
                  // matches no branch, such as JSON null, sets nothing.
                  if (v instanceof String)
                      params.setParameters(k, new String[] { (String) v });
                  else if (v instanceof String[])
                      params.setParameters(k, (String[]) v);
                  else if (v instanceof Integer)
                      params.setParameters(k, new String[] { ((Integer) v).toString() });
                  else if (v instanceof Long)
                      params.setParameters(k, new String[] { ((Long) v).toString() });
                  else if (v instanceof Float)
                      params.setParameters(k, new String[] { ((Float) v).toString() });
                  else if (v instanceof Double)
                      params.setParameters(k, new String[] { ((Double) v).toString() });
                  else if (v instanceof Boolean)
                      params.setParameters(k, new String[] { ((Boolean) v).toString() });
                  else if (v instanceof JSONObject) {
                      // Simple file object
                      JSONObject jso = (JSONObject) v;
                      // A document object needs id, name and either content or thumbnail. It is
                      // flattened to a pipe-separated string, so {"id": "1", "name": "a.png",
                      // "content": "..."} becomes "id|1|name|a.png|content|...". When both are
                      // present, content is used rather than thumbnail.
                      if (jso.has("id") && jso.has("name") && (jso.has("content") || jso.has("thumbnail"))) {
                          // Clean content (strip line breaks and tabs)
                          params.setParameters(k, new String[] { "id|" + jso.getString("id").trim() + "|name|" + jso.getString("name").trim() + "|content|" + jso.optString("content", jso.optString("thumbnail", "")).trim().replaceAll("[\n\t\r]*", "") });
                      } else if (jso.has("object") && jso.has("row_id")) {
                          // A reference to another record becomes "object|Name|row_id|ID". Any
                          // other object, and any array, is passed on as its JSON text.
                          params.setParameters(k, new String[] { "object|" + jso.getString("object").trim() + "|row_id|" + jso.getString("row_id").trim() });
                      } else
                          params.setParameter(k, jso.toString());
                  } else if (v instanceof JSONArray)
                      params.setParameter(k, ((JSONArray) v).toString());
              } catch (JSONException e) {
                  // Ignore
              }
          }
      }
  }

  /* (non-Javadoc)
   * @see com.lanvono.webapp.servlets.AbstractServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // A disabled servlet answers with a bare 404 before any authentication is attempted.
      if (!isEnabled())
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
      else {
          // Both null checks below mean the helper has already written an error or the application
          // reply.
          WebServicesFactory wsf = getWebServicesFactory(request, response);
          if (wsf == null) {
              return;
          }
          ObjectDB obj = getObject(wsf.getGrant(), request, response);
          if (obj == null) {
              return;
          }
          // _method lets a client send PUT or DELETE through another HTTP verb. When it is empty,
          // the real request method is used.
          String m = ServletTool.getParamValue(request, "_method");
          if (m.isEmpty()) m = ServletTool.getMethod(request);
          // Process the request atomically on the object instance
          synchronized (obj) {
              // A method other than these four matches no branch, and this class writes no
              // response for it.
              if ("GET".equalsIgnoreCase(m))
                  get(wsf, obj, request, response);
              else if ("POST".equalsIgnoreCase(m))
                  post(wsf, obj, request, response);
              else if ("PUT".equalsIgnoreCase(m))
                  put(wsf, obj, request, response);
              else if ("DELETE".equalsIgnoreCase(m))
                  del(wsf, obj, request, response);
          }
      }
  }

  /**
   * Process GET request
   * @param wsf Web services factory
   * @param obj Object
   * @param request HTTP request
   * @param response HTTP response
   * @throws ServletException Error
   * @throws IOException I/O error
   */
  protected void get(WebServicesFactory wsf, ObjectDB obj, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // params starts as null so the finally block can still pass it to monitoring if its
      // construction throws.
      ServletParameters params = null;
      try {
          params = new ServletParameters(request, response);
          AppLog.log("DCOREWS001", getClass(), "doGet", "HTTP request: " + ServletTool.debugHTTPRequest(request, false), wsf.getGrant());
          // The random ten-character tag links each request log line to its response log line.
          String i = Tool.randomString(10);
          AppLog.log("DCOREWS001", getClass(), "doGet", "Request(" + i + "): " + params.toString(), wsf.getGrant());

          boolean t = params.getBooleanParameter("_timestamps");
          boolean id = params.getBooleanParameter("_inline_documents");
          boolean it = params.getBooleanParameter("_inline_thumbnails");
          boolean io = params.getBooleanParameter("_inline_objects");
          boolean md = params.getBooleanParameter("_md");
          // _metadata takes priority over every other mode. After it, _action, _crosstab,
          // _printtemplate, _indexsearch, _doc and _treeview are checked in that order. Only when
          // none is set does the row ID choose between search or count and a single get.
          boolean mm = !Tool.isEmpty(params.getParameter("_metadata"));
          int mc = params.getIntParameter("_metadatacontext");
          if (mc == 0) mc = 0;
          boolean cnt = params.getBooleanParameter("_count");
          String a = params.getParameter("_action", "");
          String cr = params.getParameter("_crosstab");
          boolean ct = params.getBooleanParameter("_crosstabcubes");
          String pt = params.getParameter("_printtemplate");
          String is = params.getParameter("_indexsearch");
          String tv = params.getParameter("_treeview");
          String d = params.getParameter("_doc");
          if (mm) {
              // Metadata, with the record values when a row ID is given
              String[] row = null;
              // With a row ID, the record is fetched first so its values go into the metadata.
              // Without one, row stays null, and row == null is passed on so that metadata can
              // tell the two cases apart.
              if (!Tool.isEmpty(obj.getRowId())) {
                  JSONServletTool.get(obj, obj.getRowId(), mc, t, null, new Parameters.InlineParam(id, it, io), true, md, null, false, null, null, null, 0);
                  row = obj.getValues();
              }
              String res = JSONServletTool.metadata(obj, mc, null, row, true, row == null, false, null);
              AppLog.log("DCOREWS001", getClass(), "doGet", "Response(" + i + "): " + res, wsf.getGrant());
              send(request, response, MIME_JSON, res);
          } else if (!Tool.isEmpty(a)) {
              // Call an object action
              Action act = obj.getGrant().getAction(obj.getName(), a);
              // An unknown action name throws ActionException, which the catch below maps to 400.
              if (act == null)
                  throw new ActionException("Unknown action " + a);
              // The current row ID field is copied into the parameters, so the action receives the
              // record addressed in the URI.
              ObjectField field =obj.getRowIdField();
              params.setParameter(field.getName(), field.getValue());
              String res = JSONServletTool.action(obj, act, params, true);
              AppLog.log("DCOREWS001", getClass(), "doGet(action:" + a + ")", "Response(" + i + "): " + res, wsf.getGrant());
              send(request, response, MIME_JSON, res);
          } else if (!Tool.isEmpty(cr)) {
              // Call an object crosstab
              Crosstab c = obj.getCrosstab(cr);
              if (c == null)
                  throw new ActionException("Unknown crosstab " + cr);
              // _crosstabcubes switches to the cube form of the same crosstab.
              String res = ct ? JSONServletTool.crosstabcubes(obj, c, params, true) : JSONServletTool.crosstab(obj, c, params, true);
              AppLog.log("DCOREWS001", getClass(), "doGet(crosstab:" + cr + ")", "Response(" + i + "): " + res, wsf.getGrant());
              send(request, response, MIME_JSON, res);
          } else if (!Tool.isEmpty(pt)) {
              // Call an object print template
              PrintTemplate p = obj.getPrintTemplate(pt);
              if (p == null)
                  throw new ActionException("Unknown print template " + pt);
              // As for actions, the row ID is copied into the parameters so the print template
              // receives the addressed record.
              ObjectField field = obj.getRowIdField();
              params.setParameter(field.getName(), field.getValue());
              String res = JSONServletTool.print(obj, p, params, true);
              AppLog.log("DCOREWS001", getClass(), "doGet(printtemplate:" + pt + ")", "Response(" + i + "): " + res, wsf.getGrant());
              send(request, response, MIME_JSON, res);
          } else if (!Tool.isEmpty(is)) {
              // Index search
              String res = JSONServletTool.indexsearch(obj.getGrant(), obj.getName(), is, new Parameters.InlineParam(id, it, io), true, false);
              AppLog.log("DCOREWS001", getClass(), "doGet(indexsearch)", "Response(" + i + "): " + res, wsf.getGrant());
              send(request, response, MIME_JSON, res);
          } else if (!Tool.isEmpty(d)) {
              // Object documentation
              String output = params.getParameter("_output", d).toLowerCase();
              if ("openapi".equals(output)) {
                  // The OpenAPI paths hold this object's endpoints plus login and logout. The
                  // schema, built for the version of the object's module, is then converted to
                  // YAML.
                  JSONObject paths = JSONServletTool.addBusinessObjectOpenAPIPath(new JSONObject(), obj, false);
                  JSONTool.addLoginOpenAPIPath(paths);
                  JSONTool.addLogoutOpenAPIPath(paths);
                  String res = JSONTool.toYAML(JSONTool.getOpenAPISchema(wsf.getGrant(), obj.getName(), Module.getVersionFromId(obj.getModuleId()), paths, null).toString());
                  AppLog.log("DCOREWS001", getClass(), "doGet(openapi)", "Response(" + i + "): " + res, wsf.getGrant());
                  send(request, response, MIME_YML, res);
              } else {
                  boolean html = "html".equals(output);
                  String res = JSONServletTool.documentation(obj, html, true, true, 0);
                  AppLog.log("DCOREWS001", getClass(), "doGet(doc)", "Response(" + i + "): " + res, wsf.getGrant());
                  send(request, response, html ? MIME_HTML : MIME_MD, res);
              }
          } else if (!Tool.isEmpty(tv)) {
              // Tree view
              TreeView treeView = wsf.getGrant().getTreeView(tv);
              if (treeView == null)
                  throw new ActionException("Unknown treeview " + tv);
              // The tree view must be rooted at this object. Otherwise a GetException is thrown,
              // which maps to 404.
              TreeView.TreeViewNode root = treeView.getRootObject(obj.getName());
              if (root == null)
                  throw new GetException("Wrong treeview root: object " + obj.getName() + " is expected.");
              // _treedepth defaults to -1 and is passed as the depth argument of the tree output.
              int depth = params == null ? -1 : params.getIntParameter("_treedepth", -1);
              String res = JSONServletTool.get(obj, obj.getRowId(), mc, false, null, new Parameters.InlineParam(id, it, io), true, md, null, false, null, treeView, null, depth);
              AppLog.log("DCOREWS001", getClass(), "doGet(treeview:" + tv + ")", "Response(" + i + "): " + res);
              send(request, response, MIME_JSON, res);
          } else if (Tool.isEmpty(obj.getRowId())) {
              // No row ID: search or count
              String res = cnt ? JSONServletTool.count(obj, mc, params, true) : JSONServletTool.search(obj, mc, params, false, new Parameters.InlineParam(id, it, io), true, md, false, null);
              AppLog.log("DCOREWS001", getClass(), "doGet", "Response(" + i + "): " + res, wsf.getGrant());
              send(request, response, MIME_JSON, res);
          } else {
              // One single object
              String res = JSONServletTool.get(obj, obj.getRowId(), mc, t, null, new Parameters.InlineParam(id, it, io), true, md, null, false, null, null, null, 0);
              AppLog.log("DCOREWS001", getClass(), "doGet", "Response(" + i + "): " + res);
              send(request, response, MIME_JSON, res);
          }
      } catch (GetException e) {
          // GetException maps to 404. ActionException, thrown for an unknown action, crosstab,
          // print template or tree view, maps to 400, and anything else to 500.
          sendError(request, response, e.getMessage(), HttpServletResponse.SC_NOT_FOUND);
      } catch (ActionException e) {
          sendError(request, response, e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
      } catch (Exception e) {
          sendError(request, response, e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } finally {
          // Monitoring runs on every outcome, with params still null if its construction failed.
          Application.monitoring(params);
      }
  }

  /**
   * Process POST request
   * @param wsf Web services factory
   * @param obj Object
   * @param request HTTP request
   * @param response HTTP response
   * @throws ServletException Error
   * @throws IOException I/O error
   */
  protected void post(WebServicesFactory wsf, ObjectDB obj, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // Creation is allowed only on the default row ID, so a POST must address the object with
      // that ID rather than a real or absent one. Anything else gets a 400 before the body is
      // read.
      if (!ObjectField.DEFAULT_ROW_ID.equals(obj.getRowId())) {
          sendError(request, response, "Incorrect row ID for creation", HttpServletResponse.SC_BAD_REQUEST);
          return;
      }
      try {
          AppLog.log("DCOREWS001", getClass(), "doPost", "HTTP request: " + ServletTool.debugHTTPRequest(request, false), wsf.getGrant());
          ServletParameters params = new ServletParameters(request, response);
          // Body fields are merged into the parameters before the control flags are read, so flags
          // such as _timestamps can also come from the JSON body.
          parseJSONBody(params);
          boolean t = params.getBooleanParameter("_timestamps");
          boolean id = params.getBooleanParameter("_inline_documents");
          boolean it = params.getBooleanParameter("_inline_thumbnails");
          boolean io = params.getBooleanParameter("_inline_objects");
          String i = Tool.randomString(10);
          AppLog.log("DCOREWS001", getClass(), "doPost", "Request(" + i + "): " + params.toString(), wsf.getGrant());
          String res = JSONServletTool.create(obj, params, t, new Parameters.InlineParam(id, it, io), true);
          AppLog.log("DCOREWS001", getClass(), "doPost", "Response(" + i + "): " + res, wsf.getGrant());
          send(request, response, MIME_JSON, res);
          // Monitoring is recorded only after a successful send, whereas get, put and del record
          // it in a finally block.
          Application.monitoring(params);
      } catch (ValidateException e) {
          // Validation and creation failures are client errors (400), and anything else is a 500.
          sendError(request, response, e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
      } catch (CreateException e) {
          sendError(request, response, e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
      } catch (Exception e) {
          sendError(request, response, e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
  }

  /**
  * Process PUT request
  * @param wsf Web services factory
  * @param obj Object
  * @param request HTTP request
  * @param response HTTP response
  * @throws ServletException Error
  * @throws IOException I/O error
  */
  protected void put(WebServicesFactory wsf, ObjectDB obj, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      ServletParameters params = null;
      try {
          params = new ServletParameters(request, response);
          AppLog.log("DCOREWS001", getClass(), "doPut", "HTTP request: " + ServletTool.debugHTTPRequest(request, false), wsf.getGrant());
          boolean t = params.getBooleanParameter("_timestamps");
          boolean id = params.getBooleanParameter("_inline_documents");
          boolean it = params.getBooleanParameter("_inline_thumbnails");
          boolean io = params.getBooleanParameter("_inline_objects");
          String tv = params.getParameter("_treeview");
          TreeView treeView = null;
          // With a tree view, the JSON body is not merged into the parameters; the view is passed
          // to update instead, and it must be rooted at this object.
          if (!Tool.isEmpty(tv)) {
              treeView = wsf.getGrant().getTreeView(tv);
              if (treeView == null)
                  throw new UpdateException("Unknown treeview " + tv);
              TreeView.TreeViewNode root = treeView.getRootObject(obj.getName());
              if (root == null)
                  throw new UpdateException("Wrong treeview root: object " + obj.getName() + " is expected.");
          } else {
              parseJSONBody(params);
          }
          String i = Tool.randomString(10);
          AppLog.log("DCOREWS001", getClass(), "doPut", "Request(" + i + "): " + params.toString(), wsf.getGrant());
          // The update works on the instance getObject prepared from the URI row ID, loaded when a
          // record matched.
          String res = JSONServletTool.update(obj, params, t, new Parameters.InlineParam(id, it, io), true, treeView);
          AppLog.log("DCOREWS001", getClass(), "doPut", "Response(" + i + "): " + res, wsf.getGrant());
          send(request, response, MIME_JSON, res);
      } catch (ValidateException e) {
          // ValidateException and UpdateException map to 400, and here that includes an unknown or
          // wrongly rooted tree view. Anything else is a 500.
          sendError(request, response, e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
      } catch (UpdateException e) {
          sendError(request, response, e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
      } catch (Exception e) {
          sendError(request, response, e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } finally {
          // Monitoring runs on every outcome, with params still null if its construction failed.
          Application.monitoring(params);
      }
  }

  /**
   * Process DELETE request
   * @param wsf Web services factory
   * @param obj Object
   * @param request HTTP request
   * @param response HTTP response
   * @throws ServletException Error
   * @throws IOException I/O error
   */
  protected void del(WebServicesFactory wsf, ObjectDB obj, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      ServletParameters params = null;
      try {
          params = new ServletParameters(request, response);
          AppLog.log("DCOREWS001", getClass(), "doDelete", "HTTP request: " + ServletTool.debugHTTPRequest(request, false), wsf.getGrant());
          // Body fields are merged so that delete sees them together with the query parameters.
          parseJSONBody(params);
          String i = Tool.randomString(10);
          AppLog.log("DCOREWS001", getClass(), "doDelete", "Request(" + i + "): " + params.toString(), wsf.getGrant());
          // The delete works on the instance getObject prepared from the URI row ID.
          String res = JSONServletTool.delete(obj, params, true);
          AppLog.log("DCOREWS001", getClass(), "doDelete", "Response(" + i + "): " + res, wsf.getGrant());
          send(request, response, MIME_JSON, res);
      } catch (GetException e) {
          // GetException gives 400 here, unlike get, where it gives 404. DeleteException also
          // gives 400, and anything else 500.
          sendError(request, response, e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
      } catch (DeleteException e) {
          sendError(request, response, e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
      } catch (Exception e) {
          sendError(request, response, e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } finally {
          // Monitoring runs on every outcome, with params still null if its construction failed.
          Application.monitoring(params);
      }
  }

}
