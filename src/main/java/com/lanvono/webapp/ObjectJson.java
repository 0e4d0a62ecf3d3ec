/*
 * Serves a JSON web API over business objects. Each public method checks the caller's rights
 * through the held Grant, fetches the ObjectDB for the given object and instance, and passes the
 * request parameters to JSONServletTool or a related helper, returning the JSON text it builds.
 * Checked failures become JSONServletTool error responses instead of being thrown. Most methods
 * lock the fetched ObjectDB for the whole call, because the object carries per-request state such
 * as values, selection, parameters and lists. Short overloads fill in null parameters and
 * embedded=false, then call the full version.
 */
package com.lanvono.webapp;

import com.lanvono.util.Action;
import com.lanvono.util.Crosstab;
import com.lanvono.util.EnumItem;
import com.lanvono.util.Grant;
import com.lanvono.util.Graphic;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldList;
import com.lanvono.util.PredefinedSearch;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.Tool;
import com.lanvono.util.TreeView;
import com.lanvono.util.exceptions.ActionException;
import com.lanvono.util.exceptions.ChartException;
import com.lanvono.util.exceptions.CreateException;
import com.lanvono.util.exceptions.CrosstabException;
import com.lanvono.util.exceptions.DeleteException;
import com.lanvono.util.exceptions.GetException;
import com.lanvono.util.exceptions.GraphException;
import com.lanvono.util.exceptions.PrintException;
import com.lanvono.util.exceptions.UpdateException;
import com.lanvono.util.exceptions.ValidateException;
import com.lanvono.util.exceptions.ValidateSearchException;
import com.lanvono.util.tools.Base64Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.IndexSQLTool;
import com.lanvono.util.tools.IndexTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.SearchItem;
import com.lanvono.util.tools.SearchResult;
import com.lanvono.webapp.tools.JSONServletTool;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * @hidden
 */
public class ObjectJson
{
	/**
	 * Rights holder for the session; every access check and every getObject, getTmpObject and
	 * getTreeView lookup in this class goes through it, and it is set once at construction.
	 */
	private Grant m_grant = null;

	/**
	 * The grant must be non-null: every public method dereferences it before doing anything else.
	 */
	public ObjectJson(Grant g)
	{
		m_grant = g;
	}

	/**
	 * Shortcut with context 0 and no extra parameters; row is passed through unchanged.
	 */
	public String metadata(String object, String instance, String[] row)
	{
		return metadata(object, instance, 0, null, row);
	}

	public String metadata(String object, String instance, int context, String[] params, String[] row)
	{
		// A grant that can reach ObjectInternal is first given access to the requested object, so
		// the call goes ahead whatever the name; any other grant must already hold access to it.
		if (m_grant.accessObject("ObjectInternal")) m_grant.addAccessObject(object);
		else if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		// The lock keeps concurrent requests on the same object instance from interleaving while
		// its metadata is read.
		synchronized (obj)
		{
			return JSONServletTool.metadata(obj, context, params, row);
		}
	}
	
	/**
	 * params must be non-null here, since context and reset are read from it directly.
	 */
	public String filters(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			return JSONServletTool.filters(obj, params.getIntParameter("context"), params.getBooleanParameter("reset"));
		}
	}

	public String get(String object, String instance)
	{
		return get(object, instance, null, false);
	}

	public String get(String object, String instance, ServletParameters params)
	{
		return get(object, instance, params, false);
	}

	/**
	 * The full get: params may be null, in which case every option falls back to its default (no
	 * row id, context 0, no inlining, treedepth -1).
	 */
	public String get(String object, String instance, ServletParameters params, boolean embedded)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj;
		TreeView.TreeViewNode node = null;
		TreeView tv = null;
		try
		{
			// With a treeview parameter, the object comes from that tree's node for this object
			// name instead of from the instance. Both tv and node are then passed to the JSON
			// builder; without the parameter they stay null.
			String treeview = params == null ? null : params.getParameter("treeview");
			if (treeview != null)
			{
				tv = m_grant.getTreeView(treeview);
				if (tv == null) throw new GetException("Unknown treeview " + treeview);
				node = tv.getTreeObject(object);
				if (node == null) throw new GetException("Wrong treeview node: object " + object + " is unknown.");
				obj = node.getObject();
			}
			else obj = m_grant.getObject(instance, object);
			// A null object from either lookup path is reported as an error response before any
			// lock is taken.
			if (obj == null) throw new GetException("Unknown object " + object);
		}
		catch (GetException e)
		{
			return JSONServletTool.error(e.getMessage(), 2);
		}

		synchronized (obj)
		{
			String rowId = params == null ? null : ServletTool.getRowIdFromParameters(obj, params);
			// Each inline flag reads the long name first and falls back to the short alias,
			// defaulting to false; e.g. inline_documents=true wins even if inline_docs=false is
			// also sent.
			boolean docs = params == null ? false : params.getBooleanParameter("inline_documents", params.getBooleanParameter("inline_docs", false));
			boolean thumbs = params == null ? false : params.getBooleanParameter("inline_thumbnails", params.getBooleanParameter("inline_thumbs", false));
			boolean objs = params == null ? false : params.getBooleanParameter("inline_objects", params.getBooleanParameter("inline_objs", false));
			int ctx  = params == null ? 0 : params.getIntParameter("context");
			String[] fields = params == null ? null : params.getParameters("fields");
			boolean md = params == null ? false : params.getBooleanParameter("_md");
			// The _social flag counts only when the object itself is social; otherwise it is
			// forced to false.
			boolean social = params == null || !obj.isSocial() ? false : params.getBooleanParameter("_social");
			// treedepth defaults to -1 when absent or when params is null.
			int treeDepth = params == null ? -1 : params.getIntParameter("treedepth", -1);
			String[] p = null;
			String parent = params != null ? params.getParameter("parent") : null;
			// The parent context is a four-item array [parent, parent_inst, parent_field,
			// parent_rowid], built only when parent is given; the last three may be null.
			if (parent != null)
			{
				String pi = params != null ? params.getParameter("parent_inst") : null;
				String pf = params != null ? params.getParameter("parent_field") : null;
				String pid = params != null ? params.getParameter("parent_rowid") : null;
				p = new String[] { parent, pi, pf, pid };
			}
			try
			{
				return JSONServletTool.get(obj, rowId, ctx, true, fields, new Parameters.InlineParam(docs, thumbs, objs), embedded, md, p, social, null, tv, node, treeDepth);
			}
			catch (GetException e)
			{
				return JSONServletTool.error(e.getMessage(), 2);
			}
		}
	}
	
	public String populate(String object, String instance, ServletParameters params)
	{
		return populate(object, instance, params, false);
	}

	/**
	 * Unlike get, the inline flags here are read only under their long names, so the short aliases
	 * have no effect.
	 */
	public String populate(String object, String instance, ServletParameters params, boolean embedded)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			boolean docs = params == null ? false : params.getBooleanParameter("inline_documents");
			boolean thumbs = params == null ? false : params.getBooleanParameter("inline_thumbnails");
			boolean objs = params == null ? false : params.getBooleanParameter("inline_objects");
			try
			{
				return JSONServletTool.populate(obj, params, new Parameters.InlineParam(docs, thumbs, objs), embedded);
			}
			catch (GetException e)
			{
				return JSONServletTool.error(e.getMessage(), 2);
			}
		}
	}

	public String search(String object, String instance)
	{
		return search(object, instance, null, false);
	}

	public String search(String object, String instance, ServletParameters params)
	{
		return search(object, instance, params, false);
	}

	/**
	 * Reads the search options, including timestamps, _visible and _edit, and passes params whole
	 * so the builder can apply the filters it holds.
	 */
	public String search(String object, String instance, ServletParameters params, boolean embedded)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			boolean ts = params == null ? false : params.getBooleanParameter("timestamps");
			boolean docs = params == null ? false : params.getBooleanParameter("inline_documents");
			boolean thumbs = params == null ? false : params.getBooleanParameter("inline_thumbnails");
			boolean objs = params == null ? false : params.getBooleanParameter("inline_objects");
			boolean md = params == null ? false : params.getBooleanParameter("_md");
			boolean visible = params == null ? false : params.getBooleanParameter("_visible");
			String edit = params == null ? null : params.getParameter("_edit");

			int ctx  = params == null ? 0 : params.getIntParameter("context");
			try
			{
				return JSONServletTool.search(obj, ctx, params, ts, new Parameters.InlineParam(docs, thumbs, objs), embedded, md, visible, edit);
			}
			catch (ValidateSearchException e)
			{
				// When the filters fail validation and _md is set, metadata for the same context
				// and _edit value is attached to the list of messages; otherwise the metadata is
				// null.
				String metadata = md ? JSONServletTool.metadata(obj, ctx, null, null, true, false, false, edit) : null;
				return JSONServletTool.errors(e.getMessages(), 2, metadata);
			}
		}
	}
	
	public String count(String object, String instance)
	{
		return count(object, instance, null, false);
	}

	public String count(String object, String instance, ServletParameters params)
	{
		return count(object, instance, params, false);
	}

	public String count(String object, String instance, ServletParameters params, boolean embedded)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			// Uses CONTEXT_NONE when params is null, otherwise the context parameter.
			return JSONServletTool.count(obj, params == null ? ObjectCore.CONTEXT_NONE : params.getIntParameter("context"), params, embedded);
		}
	}
	
	public String indexsearch(String object, String instance, ServletParameters params)
	{
		return indexsearch(object, instance, params, false);
	}

	/**
	 * Index search works across the grant instead of on one object: only m_grant, params and
	 * embedded are passed on, and no object is fetched or locked.
	 */
	public String indexsearch(String object, String instance, ServletParameters params, boolean embedded)
	{
		return JSONServletTool.indexsearch(m_grant, params, embedded);
	}

	public String create(String object, String instance, ServletParameters params)
	{
		// Requires the create right rather than plain object access.
		if (!m_grant.accessCreate(object)) return JSONServletTool.error("Object " + object + " not granted for creation", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			boolean md = params == null ? false : params.getBooleanParameter("_md");
			boolean docs = params == null ? false : params.getBooleanParameter("inline_documents");
			boolean thumbs = params == null ? false : params.getBooleanParameter("inline_thumbnails");
			boolean objs = params == null ? false : params.getBooleanParameter("inline_objects");
			// When the try does not return, exactly one of err (a single message) or errs
			// (validation messages) is set, and that choice picks error or errors below.
			String err = null;
			String[] errs = null;
			try
			{
				return JSONServletTool.create(obj, params, true, new Parameters.InlineParam(docs, thumbs, objs), false);
			}
			catch (ValidateException e)
			{
				errs = e.getMessages();
			}
			catch (CreateException e)
			{
				err = e.getMessage();
			}
			catch (GetException e)
			{
				err = e.getMessage();
			}
			// With _md, metadata is built in CONTEXT_CREATE from obj.getValues(), the values the
			// object holds after the failed attempt.
			String metadata = md ? JSONServletTool.metadata(obj, ObjectCore.CONTEXT_CREATE, null, obj.getValues(), true, false, false, null) : null;
			return err != null ? JSONServletTool.error(err, 2, metadata) : JSONServletTool.errors(errs, 2, metadata);
		}
	}

	public String update(String object, String instance, ServletParameters params)
	{
		// Requires the update right. The inline and _md flags are read before the object is
		// resolved, so a null params simply yields false for each.
		if (!m_grant.accessUpdate(object)) return JSONServletTool.error("Object " + object + " not granted for update", 2);
		ObjectDB obj;
		TreeView tv = null;
		boolean md = params == null ? false : params.getBooleanParameter("_md");
		boolean docs = params == null ? false : params.getBooleanParameter("inline_documents");
		boolean thumbs = params == null ? false : params.getBooleanParameter("inline_thumbnails");
		boolean objs = params == null ? false : params.getBooleanParameter("inline_objects");
		try
		{
			String treeview = params == null ? null : params.getParameter("treeview");
			// Within a treeview, the object must be the tree's root for this name, unlike get,
			// which accepts any node. A non-root name makes getRootObject return null, which
			// becomes an error response.
			if (treeview != null)
			{
				tv = m_grant.getTreeView(treeview);
				if (tv == null) throw new GetException("Unknown treeview " + treeview);
				TreeView.TreeViewNode root = tv.getRootObject(object);
				if (root == null) throw new GetException("Wrong treeview root: object " + object + " is expected.");
				obj = root.getObject();
			}
			else obj = m_grant.getObject(instance, object);
			if (obj == null) throw new GetException("Unknown object " + object);
		}
		catch (GetException e)
		{
			return JSONServletTool.error(e.getMessage(), 2, null);
		}

		synchronized (obj)
		{
			String err = null;
			String[] errs = null;
			try
			{
				// tv stays null unless a treeview was named, so a plain update is passed no tree.
				return JSONServletTool.update(obj, params, true, new Parameters.InlineParam(docs, thumbs, objs), false, tv);
			}
			catch (ValidateException e)
			{
				errs = e.getMessages();
			}
			catch (UpdateException e)
			{
				err = e.getMessage();
			}
			catch (GetException e)
			{
				err = e.getMessage();
			}
			// As in create, _md attaches metadata, here in CONTEXT_UPDATE, built from the object's
			// values as left by the failed update.
			String metadata = md ? JSONServletTool.metadata(obj, ObjectCore.CONTEXT_UPDATE, null, obj.getValues(), true, false, false, null) : null;
			return err != null ? JSONServletTool.error(err, 2, metadata) : JSONServletTool.errors(errs, 2, metadata);
		}
	}
	
	public String delete(String object, String instance, ServletParameters params)
	{
		// Requires the delete right; both GetException and DeleteException end in the same
		// single-message error.
		if (!m_grant.accessDelete(object)) return JSONServletTool.error("Object " + object + " not granted for deletion", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{

			String err = null;
			try
			{
				return JSONServletTool.delete(obj, params);
			}
			catch (GetException e)
			{
				err = e.getMessage();
			}
			catch (DeleteException e)
			{
				err = e.getMessage();
			}
			return JSONServletTool.error(err, 2, null);
		}
	}

	/**
	 * Bulk update under the update right; only UpdateException is turned into an error response.
	 */
	public String updateAll(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessUpdate(object)) return JSONServletTool.error("Object " + object + " not granted for update", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			try
			{
				return JSONServletTool.updateAll(obj, params, false);
			}
			catch (UpdateException e)
			{
				return JSONServletTool.error(e.getMessage(), 2, null);
			}
		}
	}

	/**
	 * Bulk delete under the delete right; only DeleteException is turned into an error response.
	 */
	public String deleteAll(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessDelete(object)) return JSONServletTool.error("Object " + object + " not granted for deletion", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			try
			{
				return JSONServletTool.deleteAll(obj, params, false);
			}
			catch (DeleteException e)
			{
				return JSONServletTool.error(e.getMessage(), 2, null);
			}
		}
	}

	public String document(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			// A missing field parameter, or a null params, returns an error before any row is
			// read.
			String rowId = params == null ? null : ServletTool.getRowIdFromParameters(obj, params);
			String field = params == null ? null : params.getParameter("field", null);
			if (field == null) return JSONServletTool.error("Missing field", 2);
			try
			{
				// Field paths arrive with "__" in place of dots; e.g. customer__name is looked up
				// as customer.name.
				return JSONServletTool.document(obj, rowId, field.replaceAll("__", "."));
			}
			catch (GetException e)
			{
				return JSONServletTool.error(e.getMessage(), 2);
			}
		}
	}

	public String crosstab(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted for crosstab", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			try
			{
				// The crosstab is named by the crosstab parameter, or by name when that is empty;
				// params must be non-null. An unknown name becomes an error response.
				String ctn = params.getParameter("crosstab");
				if (Tool.isEmpty(ctn)) ctn = params.getParameter("name");
				if (Tool.isEmpty(ctn)) throw new CrosstabException("Missing crosstab name");
				Crosstab c = obj.getCrosstab(ctn);
				if (c == null) throw new CrosstabException("Unable to find " + ctn + " crosstab");
				return JSONServletTool.crosstab(obj, c, params);
			}
			catch (CrosstabException e)
			{
				return JSONServletTool.error(e.getMessage(), 2);
			}
		}
	}

	public String crosstabcubes(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object))
			return JSONServletTool.error("Object " + object + " not granted for OLAP crosstab", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			try
			{
				// Same name lookup and checks as crosstab; only the JSON builder differs.
				String ctn = params.getParameter("crosstab");
				if (Tool.isEmpty(ctn)) ctn = params.getParameter("name");
				if (Tool.isEmpty(ctn)) throw new CrosstabException("Missing crosstab name");
				Crosstab c = obj.getCrosstab(ctn);
				if (c == null) throw new CrosstabException("Unable to find " + ctn + " crosstab");
				return JSONServletTool.crosstabcubes(obj, c, params);
			}
			catch (CrosstabException e)
			{
				return JSONServletTool.error(e.getMessage(), 2);
			}
		}
	}

	public String graph(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted for graph", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			try
			{
				// The graph is named by the graph parameter, or by name when that is empty; both
				// empty or an unknown name become an error response.
				String gph = params.getParameter("graph");
				if (Tool.isEmpty(gph)) gph = params.getParameter("name");
				if (Tool.isEmpty(gph)) throw new GraphException("Missing graph name");
				Graphic g = obj.getGraph(gph);
				if (g == null) throw new GraphException("Unable to find " + gph + " graph");
				return JSONServletTool.graph(obj, g, params);
			}
			catch (GraphException e)
			{
				return JSONServletTool.error(e.getMessage(), 2);
			}
		}
	}

	public String chart(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted for chart data", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			try
			{
				// The image is rendered into memory. If both crosstab and graph are sent, crosstab
				// wins, and it is built on the object before rendering so the image reflects
				// current data.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				String ctb = params.getParameter("crosstab");
				String gph = params.getParameter("graph");
				if (!Tool.isEmpty(ctb))
				{
					Crosstab c = obj.getCrosstab(ctb);
					if (c == null) throw new CrosstabException("Unable to find " + ctb + " crosstab");
					c.build(obj);
					ObjectGraph.buildCrosstabImage(obj, ctb, out);
				}
				else if (!Tool.isEmpty(gph))
					ObjectGraph.buildGraphImage(obj, gph, out);
				else 
					throw new ChartException("Missing crosstab or graph");
					
				// Base64 output holds only letters, digits, +, / and =, so wrapping it in quotes
				// gives a valid JSON string value without escaping.
				return JSONServletTool.jsonResponse("chart", "\"" + new String(Base64Tool.encode(out.toByteArray())) + "\"");
			}
			catch (Exception e)
			{
				return JSONServletTool.error(e.getMessage(), 2);
			}
		}
	}

	public String predefinedSearch(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			try
			{
				// method selects create, update or delete; any other value changes nothing and the
				// reply is "true", which is also the reply after delete because ps stays null.
				String method = params.getParameter("method");
				String id = params.getParameter("id");
				String name = params.getParameter("name");
				String filters = params.getParameter("filters");
				
				PredefinedSearch ps = null;

				// The filters JSON is rebuilt keeping only keys that map to a field of this
				// object, so unknown keys never reach the saved search.
				if (!Tool.isEmpty(filters))
				{
					JSONObject x = new JSONObject();

					JSONObject ui = new JSONObject(filters);
					
					for (String key: ui.keySet())
					{
						Object v = ui.opt(key);
						if (v == null) continue;
			
						// Sort keys drop the 7-character order__ prefix; e.g. order__name with
						// value 1 is kept for field name, while a value of 0 or a non-numeric
						// value is dropped.
						if (key.startsWith("order__"))
						{
							// Check the order field
							ObjectField f = obj.getField(key.substring(7).replace("__", "."), false);
							int ord = ui.optInt(key);
							if (f != null && ord!=0) x.put(key, ord);
							continue;
						}
						else if (v instanceof String)
						{
							// Ignore empty and "%" filters
							String val = (String) v;
							// Empty strings and a lone "%" are dropped. dmin__ or dmax__ keys are
							// checked against the field after their 6-character prefix, but are
							// kept under the original key; e.g. dmin__date is checked against
							// field date.
							if (!Tool.isEmpty(val) && !"%".equals(val))
							{
								// Check the filter field (could be dmin__ or dmax__)
								ObjectField f = obj.getField((!key.startsWith("dmin__") && !key.startsWith("dmax__") ? key : key.substring(6)).replace("__", "."), false);
								if (f != null) x.put(key, val);
							}
						}
						else
						{
							// Check other fields
							ObjectField f = obj.getField(key.replace("__", "."), false);
							if (f != null) x.put(key, v);
						}
					}
					filters = x.toString();
				}

				// A new search is saved under the default row id with the given name; update works
				// on the search identified by id.
				if ("create".equals(method)) ps = PredefinedSearch.save(m_grant, ObjectField.DEFAULT_ROW_ID, name, true, filters, obj, false);
				else if ("update".equals(method))
					ps = PredefinedSearch.update(m_grant, id, filters, obj, false);
				else if ("delete".equals(method)) PredefinedSearch.delete(m_grant, id);

				return JSONServletTool.jsonResponse("predef", ps != null ? ps.toJSON(obj) : "true");
			}
			catch (Exception e)
			{
				return JSONServletTool.error(e.getMessage(), 2);
			}
		}
	}

	public String action(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			// Two checks apply: object access above, then the action's own right through the
			// object's grant; an empty action name is rejected first.
			String act = params.getParameter("action");
			if (Tool.isEmpty(act)) return JSONServletTool.error("No specified action for object " + obj.getName(), 2);
			if (!obj.getGrant().accessAction(obj.getName(), act)) return JSONServletTool.error("Action " + act + " not granted for object " + obj.getName(), 2);
			Action a = obj.getAction(act);
			try
			{
				return JSONServletTool.action(obj, a, params, false);
			}
			catch (ActionException e)
			{
				return JSONServletTool.error(e.getMessage(), 2);
			}
		}
	}

	public String print(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			// The template is named by printtemplate, or by name when that is empty; a null lookup
			// is reported as not found or not granted.
			String prt = params.getParameter("printtemplate");
			if (Tool.isEmpty(prt)) prt = params.getParameter("name");
			if (Tool.isEmpty(prt)) return JSONServletTool.error("No specified print template for object " + obj.getName(), 2);
			PrintTemplate pt = obj.getPrintTemplate(prt);
			if (pt == null) return JSONServletTool.error("Print template " + prt + " not found or not granted for object " + obj.getName(), 2);
			try
			{
				return JSONServletTool.print(obj, pt, params, false);
			}
			catch (PrintException e)
			{
				return JSONServletTool.error(e.getMessage(), 2);
			}
		}
	}

	/**
	 * Completion web service
	 * @param object Object name
	 * @param instance Instance name
	 * @param params Servlet parameters
	 * @return JSON completion response
	 */
	public String completion(String object, String instance, ServletParameters params)
	{
		// The completion feature switch is checked before object access.
		if (!m_grant.isCompletionEnable()) return JSONServletTool.error("Completion is not available", 2);
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);

		// Field paths arrive with "__" in place of dots; e.g. customer__name becomes
		// customer.name.
		String input = params.getParameter("input", "");
		input = input.replace("__", ".");

		// Checking the field existence and if autocompletion is allowed
		ObjectDB obj = m_grant.getTmpObject(object);
		ObjectField field = obj.getFullInput(input, false);
		if (field != null && field.canAutoComplete())
		{
			String query = params.getParameter("query", "");
			String context = params.getParameter("context");
			
			//TODO: max configurable
			int max = 15;
			// The body is built by hand as {"result":[...]}; e.g. two matches give
			// {"result":["Paris","Parma"]}.
			StringBuilder json = new StringBuilder();
			json.append("{");
				json.append("\"result\":");
					json.append("[");
			
					try
					{
						IndexTool tool = new IndexSQLTool();
						// Asks the SQL index for up to max items from offset 0 and emits the first
						// value of each item as an escaped JSON string; a null result leaves the
						// list empty.
						SearchResult result = tool.search(m_grant, object, input, query, 0, max, context);
						for (int i=0; result!=null && i<result.items.size(); i++)
						{
							SearchItem item = result.items.get(i);
							if (i>0) json.append(",");
							json.append("\"").append(JSONTool.jsonString(item.values.get(0))).append("\"");
						}
					}
					catch (Exception e)
					{
						// Search failures leave the result list as built so far
					}
					json.append("]");
			json.append("}");

			return JSONServletTool.jsonResponse("completion", json.toString());
		}
		else return JSONServletTool.error("Field completion on "+input+" is not permitted", 2);
	}

	public String preferences(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			// Non-empty data is saved first; the current preferences are returned either way, so
			// an empty data parameter just reads them.
			String data = params.getParameter("data");
			if (!Tool.isEmpty(data)) JSONTool.savePreferences(obj, data);
			return JSONServletTool.jsonResponse("prefs", JSONTool.jsonPreferences(obj));
		}
	}

	public String help(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			// URLs in the object's help text are prepared through the grant before being wrapped
			// as {"content": ...}.
			String h = HTMLTool.prepareURLs(m_grant, obj.getHelp());
			return JSONServletTool.jsonResponse("help", "{" + JSONTool.jsonStringDeclaration("content", h) + "}");
		}
	}

	public String selectRow(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			try
			{
				// sel may be none, all, page, or a semicolon-separated id list; e.g. 12;15 selects
				// ids 12 and 15 in turn. An empty sel changes nothing, and the current selection
				// is returned in every case.
				String sel = params.getParameter("sel");
				if ("none".equals(sel)) obj.listUnselectAll();
				else if ("all".equals(sel)) obj.listSelectAll();
				else if ("page".equals(sel)) obj.listSelectPage();
				else if (!Tool.isEmpty(sel))
				{
					String[] ids = sel.split(";");
					for (int i = 0; i < ids.length; i++)
						obj.listSelectId(ids[i]);
				}
				List<String> ids = obj.getSelectedIds();
				// A null id list is concatenated as the literal null, so the reply is still valid
				// JSON: {"result":null}.
				String selectedIds = ids != null ? JSONTool.jsonStringArray(ids) : null;
				return JSONServletTool.jsonResponse("selectrow", "{\"result\":" + selectedIds + "}");
			}
			catch (Exception e)
			{
				return JSONServletTool.error(e.getMessage(), 2);
			}
		}
	}
	
	public String setParameter(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			try
			{
				String name = params.getParameter("name");
				String value = params.getParameter("value");
				// A non-empty value sets the parameter; an empty or missing value removes it. The
				// result flag reports value!=null, so an empty string removes the parameter yet
				// reports true.
				if(Tool.isEmpty(name)) return JSONServletTool.error("No parameter", 2);
				if(!Tool.isEmpty(value)) obj.setParameter(name, value);
				else obj.removeParameter(name);
				return JSONServletTool.jsonResponse("setparameter", "{" + JSONServletTool.jsonDeclaration("result", (value!=null)) + "}");
			}
			catch (Exception e)
			{
				return JSONServletTool.error(e.getMessage(), 2);
			}
		}
	}
	
	public String getParameter(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			try
			{
				String name = params.getParameter("name");
				if(Tool.isEmpty(name)) return JSONServletTool.error("No parameter", 2);
				// A missing parameter is written as a JSON null result instead of a string.
				String value = obj.getParameter(name);
				value = (value==null)?JSONTool.jsonDeclaration("result", (String)null):JSONTool.jsonStringDeclaration("result", value);
				return JSONServletTool.jsonResponse("setparameter", "{" + value + "}");
			}
			catch (Exception e)
			{
				return JSONServletTool.error(e.getMessage(), 2);
			}
		}
	}

	public String getLinkedList(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);
		synchronized (obj)
		{
			try
			{
				// origin names the field whose list drives the link, and input names the linked
				// field it updates; both arrive with "__" in place of dots.
				String origin = params.getParameter("origin", "").replace("__", ".");
				String code = params.getParameter("code", "");
				String input = params.getParameter("input", "").replace("__", ".");
				String lov = params.getParameter("lov", "");
				
				// The origin field's list prepares the linked field for the given code and returns
				// it, and that field's list is the one reported.
				ObjectField f = obj.getField(origin).getList().initLinkedField(obj, input, code);
				ObjectFieldList list = f.getList();
				// When the client already holds a list with this name (lov), the items are not
				// resent and the reply is just unchanged.
				if (lov != null && list != null && lov.equals(list.getName()))
					return JSONServletTool.jsonResponse("getlinkedlist", "{\"result\":\"unchanged\"}");

				// For fields without a state model, a blank first entry is added only for
				// serialization. Its label is the list's default label when the field is
				// updatable, otherwise empty.
				if (f.getStateModel() == null && list != null)
				{
					EnumItem item = new EnumItem("", f.isUpdatable() ? f.getList().getDefaultLabel() : "", f.isUpdatable());
					list.getItems().add(0, item);
				}

				String resp = JSONServletTool.jsonResponse("getLinkedList","{\"result\":{" + JSONTool.jsonStringDeclaration("name",list.getName()) + ",\"items\":" + JSONServletTool.lovToJson(list.getItems()) + "}}");

				// The blank entry is removed again, so the list held by the field keeps its
				// original items for later calls.
				if (f.getStateModel() == null && list != null)
				{
					list.getItems().remove(0);
				}
				return resp;
			}
			catch (Exception e)
			{
				return JSONServletTool.error(e.getMessage(), 2);
			}
		}
	}

	public String setList(String object, String instance, ServletParameters params)
	{
		if (!m_grant.accessObject(object)) return JSONServletTool.error("Object " + object + " not granted", 2);
		ObjectDB obj = m_grant.getObject(instance, object);

		synchronized (obj)
		{
			try
			{
				// Loads the named list into the field for this object and grant, then returns the
				// field's items as JSON; field paths use "__" for dots.
				String field = params.getParameter("field", "").replace("__", ".");
				String list = params.getParameter("list", "");
				ObjectField f = obj.getField(field);
				f.loadList(obj, list, m_grant);
				return JSONServletTool.jsonResponse("setList", "{\"result\":" + JSONServletTool.lovToJson(f.getList().getItems()) + "}");
			}
			catch (Exception e)
			{
				return JSONServletTool.error(e.getMessage(), 2);
			}
		}
	}
}
