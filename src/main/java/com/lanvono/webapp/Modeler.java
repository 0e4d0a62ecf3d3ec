/*
 * Answers the modeler's browser requests: display reads the "action" parameter and related ones,
 * then returns JSON (model template, template list, model document, one node's graph data, id of a
 * new link object) or HTML and script for a gadget zone, a model window, an SVG page or a print
 * page. Per-session state is kept in the Grant: a map of ModelTemplate objects keyed by model id
 * is stored as a session parameter, so each template is built once per session. init must run
 * before display, which sets the lock and reads the page from the fields init fills. getNodeData
 * fills ObjectDB instances taken from the templates to collect a node, its content lists and its
 * links, while createLinkNN uses the system admin grant to define a new join object with two
 * foreign keys, its field wiring and two functions.
 */
package com.lanvono.webapp;

import com.lanvono.objects.System.ObjectInternal;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ModelTemplate;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;
import com.lanvono.webapp.websockets.ui.ModelerEvents;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Modeler helper class
 */
public class Modeler implements Serializable {
	private static final long serialVersionUID = 1L;

	/*****************************************************************************************
	 * Fields
	 *****************************************************************************************/
	/** Current HTML page */
	private HTMLPage m_html = null;
	/** Current session grant */
	private Grant m_grant = null;

	/*****************************************************************************************
	 * Init
	 *****************************************************************************************/

	/**
	 * Initialization
	 * @param html HTML page
	 */
	public void init(HTMLPage html) {
		// Both fields come from the page, so display, which locks on m_grant, cannot be called
		// before init: synchronizing on a null grant throws NullPointerException.
		m_html = html;
		m_grant = html.getGrant();
	}

	/*****************************************************************************************
	 * Display
	 *****************************************************************************************/

	/**
	 * Check if modeler is available in the current context
	 * @param g Grant
	 * @param ua User agent
	 * @return true if available, false if not
	 */
	public static boolean isAvailable(Grant g, String ua) {
		// The && chain stops early, so accessObject is only asked when the grant is non-null and
		// the user agent test returns false.
		return g != null && !ServletTool.isIEMaxVersion(ua, 8) && g.accessObject("Model");
	}

	/**
	 * Display modeler
	 * @return String HTML
	 */
	public String display(ServletParameters params) {
		StringBuilder html = new StringBuilder();
		// The whole request runs under the session grant's lock, so two requests of one session do
		// not interleave their use of the template map or of the ObjectDB instances they reset,
		// filter and fill.
		synchronized(m_grant) {
			// Is modeler available
			if(!isAvailable(m_grant, params.getUserAgent()))
				return m_grant.T("NOT_AVAILABLE");
			
			String action = params.getParameter("action");
			String modelId = params.getParameter("id");

			// The grant stores parameters as plain objects, hence the unchecked cast; keeping the
			// map in the session lets a template built by one request be reused by later ones.
			@SuppressWarnings("unchecked")
			HashMap<String, ModelTemplate> templates = (HashMap<String, ModelTemplate>)m_grant.getObjectParameter("_ModelTemplates_");
			if(templates==null) {
				templates = new HashMap<>();
				m_grant.setParameter("_ModelTemplates_", templates);
			}
			ModelTemplate tpl = null;
			// With no id, tpl stays null; otherwise the template is built only on the first
			// request for that model, from the template name in the model's mtp_name field, and an
			// unknown model id ends the request with an empty JSON object.
			if(!Tool.isEmpty(modelId)) {
				tpl = templates.get(modelId);
				if(tpl == null) {
					ObjectDB model = getModel(m_grant, modelId);
					if(model == null)
						return "{}";
					tpl = new ModelTemplate(m_grant, model.getFieldValue("mtp_name"));
					templates.put(modelId, tpl);
				}
			}

			if("template".equals(action))
				return tpl.toJSON();

			// List available templates
			if("listtpl".equals(action)) {
				StringBuilder json = new StringBuilder();
				json.append("[");
				// changeAccess grants full rights on ModelTemplate for the listing and returns the
				// previous flags, which the finally block restores even if the search throws.
				boolean[] b = m_grant.changeAccess("ModelTemplate", true, true, true, true);
				try {
					ObjectDB mtpl = m_grant.getRefObject("ModelTemplate");
					mtpl.resetFilters();
					List<String[]> t = mtpl.search();
					// Each row is loaded into mtpl so getRowId and getFieldValue read that row; a
					// comma goes before every entry except the first, and a null or empty result
					// gives "[]".
					for(int i=0; t!=null && i<t.size(); i++) {
						mtpl.setValues(t.get(i));
						if(i>0)
							json.append(",");
						json.append("{").
							append(JSONTool.jsonStringDeclaration("id", mtpl.getRowId())).append(",").
							append(JSONTool.jsonStringDeclaration("name", mtpl.getFieldValue("mtp_name"))).
							append("}");
					}
					json.append("]");
				} finally { m_grant.changeAccess("ModelTemplate", b); }
				return json.toString();
			}

			// Open model
			if("open".equals(action)) {
				// getModelData turns any failure into null, so tracking for live updates starts
				// only when a document was read and the websocket server is on.
				String data  = getModelData(m_grant, modelId);
				if(data!=null && Globals.isWebSocketServer()) ModelerEvents.startTracking(m_grant, modelId);
				return data;
			}
			
			// Close model
			if("close".equals(action)) {
				// Closing answers with an empty body whether or not tracking was running.
				if(Globals.isWebSocketServer()) ModelerEvents.stopTracking(m_grant, modelId);
				return "";
			}

			// Node
			if("node".equals(action)) {
				String name = params.getParameter("name");
				String rowId = params.getParameter("rowid");
				String template = params.getParameter("template");
				String[] fields = null;
				String[] values = null;
				// keys carries alternating field;value pairs, for example "a;1;b;2" gives fields
				// [a,b] and values [1,2]. An odd count such as "a;1;b" is ignored, fields and
				// values stay null, and getNodeData then looks the row up by rowid alone.
				// String.split drops trailing empty strings, so "a;" yields one part and is
				// ignored too.
				String keys = params.getParameter("keys");
				if(!Tool.isEmpty(keys)) {
					String[] p = keys.split(";");
					if(p!=null && p.length>0 && p.length % 2 == 0) {
						fields = new String[p.length / 2];
						values = new String[p.length / 2];
						for(int i=0; i<p.length/2; i++) {
							fields[i] = p[2*i];
							values[i] = p[2*i+1];
						}
					}
				}
				return getNodeData(name, rowId, fields, values, templates.get(modelId), template);
			}
			
			// Create link
			if("linknn".equals(action)) {
				String fromId = params.getParameter("fromid");
				String toId = params.getParameter("toid");
				try {
					// Failures while creating the link object are returned to the client as an
					// error message in JSON instead of an HTTP error.
					String objLinkId = createLinkNN(fromId, toId);
					return "{\"id\":\"" + objLinkId + "\"}";
				} catch(Exception e) {
					return "{\"error\":\"" + e.getMessage() + "\"}";
				}
			}
				
			// Other
			String zoneId = params.getParameter("zoneid");
			String object = params.getParameter("object");
			if(!Tool.isEmpty(zoneId)) {
				displayGadget(zoneId, modelId, html);
			}
			else if("Model".equals(object)) {
				// Windows and print pages take the model id from row_id, not from the id parameter
				// read above.
				modelId = params.getParameter("row_id");
				ObjectDB model  = getModel(m_grant, modelId);
				if(model==null)
					return "";
				if("svg".equals(action)) {
					displayWindowSVG(model, html, m_html);
				} else {
					// Responsive sessions always get the full popup page, whatever the popup
					// parameter says.
					boolean popup = params.getBooleanParameter("popup") || m_grant.isResponsive();
					displayWindow(model, html, m_html, popup);
				}
			}
			else if("print".equals(action)) {
				modelId = params.getParameter("row_id");
				ObjectDB model  = getModel(m_grant, modelId);
				if(model==null)
					return "";
				displayPrint(m_html, model, html);
			}
			
		}
		return html.toString();
	}
	
	/**
	 * Returns the grant's temporary Model object positioned on the row, or null for an empty id or
	 * an id that selects nothing; filters are reset first so leftovers from an earlier use do not
	 * narrow the select.
	 */
	private static ObjectDB getModel(Grant g, String id) {
		if(Tool.isEmpty(id))
			return null;
		ObjectDB model = g.getTmpObject("Model");
		model.resetFilters();
		if(!model.select(id))
			return null;
		return model;
	}
	
	/**
	 * A missing model makes getModel return null and the next call throws; the catch turns that,
	 * and any read or decoding error, into a null result.
	 */
	public static String getModelData(Grant g, String id) {
		try {
			ObjectDB model = getModel(g, id);
			DocumentDB doc = model.getField("mod_doc").getDocument();
			// The document bytes are decoded with the platform encoding, so the client receives
			// the stored model text unchanged only if it was written in that encoding.
			return new String(doc.getBytes(true), Globals.getPlatformEncoding());
		} catch(Exception e) {
			return null;
		}
	}
	
	private void displayGadget(String zoneId, String id, StringBuilder html) {
		// The zone id is request input; it is HTML-escaped here for the attribute and JS-escaped
		// below for the script call.
		String divId = "gdgmdl" + zoneId;
		html.append("<div id=\"" + Tool.toHTML(divId) + "\"></div>");
		// '<' as \x3C too, so that a "</script>" in the request values cannot end the script block
		html.append(HTMLTool.jsBlock("Lanvono.Models.add(\"" + Tool.toJS(divId).replace("<", "\\x3C") + "\").open(" + (id != null ? "\"" + Tool.toJS(id).replace("<", "\\x3C") + "\"" : "null") + ");"));
	}
	
	private void displayWindow(ObjectDB model, StringBuilder html, HTMLPage page, boolean popup) {
		String id = model.getRowId();
		String name = model.getFieldValue("mod_name");
		String divId="popupModel" + id;
		// In popup mode the output is a whole page that loads the modeler CSS and JS, and it is
		// closed after the script block.
		if(popup) html.append(page.open(name, model, true, false, false, true, false, true, false, false, false, HTMLTool.modelerCSS(page.getGrant()), HTMLTool.modelerJS(), "work"));
		html.append(HTMLTool.title(m_grant, Tool.toHTML(name), "model", null, null, null));
		html.append("<div id=\"" + divId + "\"></div>");
		if(popup) {
			// The popup waits for onload, because the modeler scripts are included by the page
			// itself, and passes window; inline mode calls open at once and relies on the scripts
			// already being on the page.
			html.append(HTMLTool.jsBlock(HTMLTool.jsOnload("Lanvono.Models.open(\"" + divId + "\",\"" + id + "\",window);")));
			html.append(page.close());
		} else {
			html.append(HTMLTool.jsBlock("Lanvono.Models.open(\"" + divId + "\",\"" + id + "\");"));
		}
	}
	
	private void displayWindowSVG(ObjectDB model, StringBuilder html, HTMLPage page) {
		String name = model.getFieldValue("mod_name");
		// The SVG variant only renders a responsive page shell whose deep link, for example
		// "ext/svgModel?row_id=42", carries the model's row id.
		String deeplink = "ext/svgModel?row_id="+model.getRowId();
		ResponsivePage wp = new ResponsivePage(HTMLTool.getRoot(),name, page.m_grant, deeplink);
		html.append(wp.toString());
	}
	
	private void displayPrint(HTMLPage page, ObjectDB model, StringBuilder html) {
		String name = model.getFieldValue("mod_name");
		html.append(page.open(name, null, true, false, false, true, false, true, false, false, false, HTMLTool.modelerCSS(page.getGrant()), HTMLTool.modelerJS(), "work"));
		// The print page has no model markup; a client-side print object is created and run once
		// the page has loaded.
		html.append(HTMLTool.jsBlock(HTMLTool.jsOnload("var p = new Lanvono.Modeler.Print(); p.print();")));
		html.append(page.close());
	}

	/*****************************************************************************************
	 * Node
	 *****************************************************************************************/

	private String getNodeData(String obj, String rowId, String[] fields, String[] filters, ModelTemplate modelTemplate, String nodeTemplate) {
		// The literal "null" is returned when the model or node template is missing, when both
		// object name and row id are empty, when the node template name is unknown, or when no row
		// is found.
		if(modelTemplate==null || nodeTemplate==null)
			return "null";
		StringBuilder json = new StringBuilder();
		if(Tool.isEmpty(obj) && Tool.isEmpty(rowId))
			return "null";
		ModelTemplate.NodeTemplate nt = modelTemplate.getNode(nodeTemplate);
		if(nt==null)
			return "null";
		// o is the node template's own ObjectDB, reused from call to call, so its filters are
		// reset before use and again after the key search.
		ObjectDB o = nt.getObject();
		boolean found = false;
		o.resetFilters();
		// Key names use "__" in place of ".", so "a__b" filters field "a.b"; unknown fields are
		// skipped. A match counts only when exactly one row comes back, and rowId then becomes
		// that row's first column; otherwise the code falls back to selecting by the given rowId.
		if(fields!=null && filters!=null && fields.length>=filters.length) {
			for(int i=0; i<fields.length; i++){
				String field = fields[i].replace("__", ".");
				ObjectField f = o.getField(field, false);
				if(f!=null) f.setFilter(filters[i]);
			}
			List<String[]> v = o.search(true);
			if(v!=null && v.size()==1) {
				rowId = v.get(0)[0];
				o.setValues(v.get(0), true);
				found = true;
			}
			o.resetFilters();
		}
		if(!found && !o.select(rowId))
			return "null";
		String dataJson = JSONTool.fieldsToJson(o);
		String keysJson = JSONTool.functIdToJson(o);
		String[] values = o.getValues();
		String label = o.getUserKeyLabel(values);
		// Only ObjectInternal nodes carry an icon, read from their obo_icon column.
		String icon = "ObjectInternal".equals(o.getName()) ? values[o.getFieldIndex("obo_icon")] : null;
		// The node object holds identity, label, template, keys and data, followed by a contents
		// array of item groups and a links array.
		json.append("{").
			append(JSONTool.jsonStringDeclaration("object", obj)).append(",").
			append(JSONTool.jsonStringDeclaration("id", rowId)).append(",").
			append(JSONTool.jsonStringDeclaration("label", label)).append(",").
			append(JSONTool.jsonStringDeclaration("template", nt.getName())).append(",").
			append(JSONTool.jsonStringDeclaration("tplType", nt.getType())).append(",").
			append(JSONTool.jsonDeclaration("icon", icon==null ? "null" : "\"" + icon + "\"")).append(",").
			append(JSONTool.jsonDeclaration("keys", keysJson)).append(",").
			append(JSONTool.jsonDeclaration("data", dataJson)).
			append(",\"contents\":[");

		// The first content group always holds the node itself as its single item, labelled with
		// its user key.
		json.append("{").
			append(JSONTool.jsonStringDeclaration("object", obj)).
			append(",\"items\":[").
			append("{").
				append(JSONTool.jsonStringDeclaration("id", rowId)).append(",").
				append(JSONTool.jsonStringDeclaration("text", label)).
			append("}").
			append("]}");

		// showFields 0 adds no field group; other values add one item per visible, non-empty
		// field. values[i] pairs with getField(i) because both follow the object's field order.
		if(nt.showFields() != 0) {
			boolean sep = false;
			json.append(",{").
			append(JSONTool.jsonStringDeclaration("object", obj)).
			append(",\"items\":[");

			for(int i=0; i<o.getFields().size(); i++) {
				ObjectField f = o.getField(i);
				if(isFieldVisible(o, f, nt) && !Tool.isEmpty(values[i])) {
					if(sep) json.append(",");
					sep = true;
					String val = f.getDisplay() + ": ";
					// Boolean field
					if(f.getType()==ObjectField.TYPE_BOOLEAN)
						val += m_grant.T(Tool.isTrue(values[i]) ? "YES" : "NO");
					else
						val += f.getDisplayValue(values[i]);
					// The text includes the "Label: " prefix, so a 60-character string is cut to
					// its first 50 characters plus "...", 53 in all.
					if(val.length()>50)
						val = val.substring(0,50) + "...";
					json.append("{").
						append(JSONTool.jsonStringDeclaration("field", f.getInput())).append(",").
						append(JSONTool.jsonStringDeclaration("id", rowId)).append(",").
						append(JSONTool.jsonStringDeclaration("text", val)).
					append("}");
				}
			}
			json.append("]}");
		}

		// Each content template adds one group; its filter is the parent row's value in the
		// template's parent field, and an empty value leaves the group's items empty.
		List<ModelTemplate.NodeTemplate.ContentTemplate> ct = nt.getContents();
		for(int i=0; i<ct.size(); i++) {
			ModelTemplate.NodeTemplate.ContentTemplate c = ct.get(i);
			ObjectDB child = c.getObject();
			ObjectDB rel = c.getRelation();
			String filter = values[c.getParentField().getIndex(o)];
			json.append(",{").
				append(JSONTool.jsonStringDeclaration("object", child.getName())).append(",").
				append(JSONTool.jsonStringDeclaration("template", c.getName()));
			if(rel!=null)
				json.append(",").append(JSONTool.jsonStringDeclaration("relation", rel.getName()));
			json.append(",\"items\":[");
			boolean sep = false;
			// Direct children are found by filtering the child's reference field with the parent's
			// value; storeParentContext hands the child the parent row before the search.
			if(rel==null && filter.length()>0) {
				child.resetFilters();
				child.storeParentContext(o, c.getRefField().getName(), values);
				c.getRefField().setFilter(filter);
				List<String[]> v = child.search();
				for(int j=0; v!=null && j<v.size(); j++) {
					String[] r = v.get(j);
					if(sep) json.append(",");
					sep = true;
					child.setValues(r, true);
					json.append("{").
						append(JSONTool.jsonStringDeclaration("id", child.getRowId())).append(",").
						append(JSONTool.jsonStringDeclaration("text", child.getUserKeyLabel(r))).append(",").
						append(JSONTool.jsonDeclaration("data", JSONTool.fieldsToJson(child))).
					append("}");
				}
			} else if(rel!=null && filter.length()>0) {
				rel.resetFilters();
				rel.storeParentContext(o, c.getRelParentField().getName(), values);
				c.getRelParentField().setFilter(filter);
				List<String[]> v = rel.search();
				for(int j=0; v!=null && j<v.size(); j++) {
					String[] r = v.get(j);
					rel.setValues(r, true);
					String id = c.getRelContentField().getValue();
					child.resetFilters();
					if(child.select(id)) {
						if(sep) json.append(",");
						sep = true;
						json.append("{").
							append(JSONTool.jsonStringDeclaration("id", id)).append(",").
							append(JSONTool.jsonStringDeclaration("text", child.getUserKeyLabel(child.getValues()))).append(",").
							append(JSONTool.jsonDeclaration("data", JSONTool.fieldsToJson(child))).append(",").
							append(JSONTool.jsonDeclaration("relId", rel.getRowId())).append(",").
							append(JSONTool.jsonDeclaration("rel", JSONTool.fieldsToJson(rel))).
						append("}");
					}
				}
			}
			json.append("]}");
		}
		json.append("]");

		// One shared separator flag covers all link templates; a node that is both the from and
		// the to object of a template runs both blocks and so lists links in both directions.
		boolean sep = false;
		json.append(",\"links\":[");
		for(Map.Entry<String, ModelTemplate.LinkTemplate> entry : modelTemplate.getLinks().entrySet()) {
			ModelTemplate.LinkTemplate lt = entry.getValue();
			ObjectDB lnk = lt.getLinkObject();
			if(lnk!=null) {
				// With a link object, links leaving this node are link rows whose from-link field
				// holds this node's from-field value; the far end's id is read from the link row's
				// to-link field.
				if(lt.getFromObject().getName().equals(obj)) {
					String filter = values[lt.getFromField().getIndex(lt.getFromObject())];
					if(filter.length()>0) {
						lnk.resetFilters();
						lnk.storeParentContext(o, lt.getFromLinkField().getName(), values);
						lt.getFromLinkField().setFilter(filter);
						List<String[]> v = lnk.search();
						for(int i=0; v!=null && i<v.size(); i++) {
							String r[] = v.get(i);
							if(sep) json.append(",");
							sep=true;
							lnk.setValues(r, true);
							json.append("{").
								append(JSONTool.jsonStringDeclaration("id", lnk.getRowId())).append(",").
								append(JSONTool.jsonStringDeclaration("object", lnk.getName())).append(",").
								append(JSONTool.jsonStringDeclaration("template", lt.getName())).append(",").
								append(JSONTool.jsonStringDeclaration("fromObject", obj)).append(",").
								append(JSONTool.jsonStringDeclaration("fromId", rowId)).append(",").
								append(JSONTool.jsonStringDeclaration("toObject", lt.getToObject().getName())).append(",").
								append(JSONTool.jsonStringDeclaration("toId", lt.getToLinkField().getValue())).append(",").
								append(JSONTool.jsonStringDeclaration("label", lnk.getUserKeyLabel(r))).append(",").
								append(JSONTool.jsonDeclaration("data", JSONTool.fieldsToJson(lnk))).append(",").
								append(JSONTool.jsonDeclaration("keys", JSONTool.functIdToJson(lnk))).
							append("}");
						}
					}
				}
				// Links arriving at this node mirror the case above: the to-link field is
				// filtered, and the from end's id is read from the link row.
				if(lt.getToObject().getName().equals(obj)) {
					String filter = values[lt.getToField().getIndex(lt.getToObject())];
					if(filter.length()>0) {
						lnk.resetFilters();
						lnk.storeParentContext(o, lt.getToLinkField().getName(), values);
						lt.getToLinkField().setFilter(filter);
						List<String[]> v = lnk.search();
						for(int i=0; v!=null && i<v.size(); i++) {
							String r[] = v.get(i);
							if(sep) json.append(",");
							sep=true;
							lnk.setValues(r, true);
							json.append("{").
								append(JSONTool.jsonStringDeclaration("id", lnk.getRowId())).append(",").
								append(JSONTool.jsonStringDeclaration("object", lnk.getName())).append(",").
								append(JSONTool.jsonStringDeclaration("template", lt.getName())).append(",").
								append(JSONTool.jsonStringDeclaration("fromObject", lt.getFromObject().getName())).append(",").
								append(JSONTool.jsonStringDeclaration("fromId", lt.getFromLinkField().getValue())).append(",").
								append(JSONTool.jsonStringDeclaration("toObject", obj)).append(",").
								append(JSONTool.jsonStringDeclaration("toId", rowId)).append(",").
								append(JSONTool.jsonStringDeclaration("label", lnk.getUserKeyLabel(r))).append(",").
								append(JSONTool.jsonDeclaration("data", JSONTool.fieldsToJson(lnk))).append(",").
								append(JSONTool.jsonDeclaration("keys", JSONTool.functIdToJson(lnk))).
							append("}");
						}
					}
				}
			} else {
				// Without a link object, the to object refers to the from object directly: its
				// rows whose toField holds this node's fromField value are the targets, and each
				// entry takes its id from the target row.
				if(lt.getFromObject().getName().equals(obj)) {
					String filter = values[lt.getFromField().getIndex(lt.getFromObject())];
					if(filter.length()>0) {
						lnk = lt.getToObject();
						lnk.resetFilters();
						lnk.storeParentContext(o, lt.getToField().getName(), values);
						lt.getToField().setFilter(filter);
						List<String[]> v = lnk.search();
						for(int i=0; v!=null && i<v.size(); i++) {
							String r[] = v.get(i);
							if(sep) json.append(",");
							sep=true;
							lnk.setValues(r, true);
							json.append("{").
								append(JSONTool.jsonStringDeclaration("id", lnk.getRowId())).append(",").
								append(JSONTool.jsonStringDeclaration("object", lnk.getName())).append(",").
								append(JSONTool.jsonStringDeclaration("template", lt.getName())).append(",").
								append(JSONTool.jsonStringDeclaration("fromObject", obj)).append(",").
								append(JSONTool.jsonStringDeclaration("fromId", rowId)).append(",").
								append(JSONTool.jsonStringDeclaration("toObject", lnk.getName())).append(",").
								append(JSONTool.jsonStringDeclaration("toId", lnk.getRowId())).append(",").
								append(JSONTool.jsonStringDeclaration("label", lnk.getUserKeyLabel(r))).append(",").
								append(JSONTool.jsonDeclaration("data", JSONTool.fieldsToJson(lnk))).append(",").
								append(JSONTool.jsonDeclaration("keys", JSONTool.functIdToJson(lnk))).
							append("}");
						}
					}
				}
				// Reverse direct reference: from-object rows whose fromField holds this node's
				// toField value point here, so the entry reuses this node's id, label and data and
				// takes only fromId and keys from the row found.
				if(lt.getToObject().getName().equals(obj)) {
					String filter = values[lt.getToField().getIndex(lt.getToObject())];
					if(filter.length()>0) {
						lnk = lt.getFromObject();
						lnk.resetFilters();
						lnk.storeParentContext(o, lt.getFromField().getName(), values);
						lt.getFromField().setFilter(filter);
						List<String[]> v = lnk.search();
						for(int i=0; v!=null && i<v.size(); i++) {
							String r[] = v.get(i);
							if(sep) json.append(",");
							sep=true;
							lnk.setValues(r, true);
							json.append("{").
								append(JSONTool.jsonStringDeclaration("id", rowId)).append(",").
								append(JSONTool.jsonStringDeclaration("object", obj)).append(",").
								append(JSONTool.jsonStringDeclaration("template", lt.getName())).append(",").
								append(JSONTool.jsonStringDeclaration("fromObject", lnk.getName())).append(",").
								append(JSONTool.jsonStringDeclaration("fromId", lnk.getRowId())).append(",").
								append(JSONTool.jsonStringDeclaration("toObject", obj)).append(",").
								append(JSONTool.jsonStringDeclaration("toId", rowId)).append(",").
								append(JSONTool.jsonStringDeclaration("label", o.getUserKeyLabel(values))).append(",").
								append(JSONTool.jsonDeclaration("data", dataJson)).append(",").
								append(JSONTool.jsonDeclaration("keys", JSONTool.functIdToJson(lnk))).
							append("}");
						}
					}
				}
			}
		}
		json.append("]");

		json.append("}");
		return json.toString();
	}
	
	private boolean isFieldVisible(ObjectDB o, ObjectField f, ModelTemplate.NodeTemplate nt) {
		// Mode 0 hides every field, mode 1 also hides fields marked isMore; both the field and its
		// root field must be visible on forms, and ID fields whose referenced row id is "row_id"
		// are left out.
		if(nt.showFields()==0) return false;
		if(nt.showFields()==1 && f.isMore()) return false;
		ObjectField fvis = o.getRootField(f);
		if(fvis==null) fvis = f;
		return f.isVisibleOnForm() && fvis.isVisibleOnForm() && (f.getType()!=ObjectField.TYPE_ID || !"row_id".equals(f.getRefRowId()));
	}

	/**
	 * Runs with the system admin grant, not the session's, and takes the module from the from
	 * object. For objects Customer and Product it creates object AppCustomerProduct on table
	 * app_customer_product with fields app_Customer_fk and app_Product_fk (database names in lower
	 * case), and returns the new object's row id.
	 */
	private String createLinkNN(String fromId, String toId) throws Exception {
		Grant g = Grant.getSystemAdmin();

		String moduleId = ObjectInternal.getModuleId(fromId);
		String fromName = ObjectInternal.getObjectName(fromId);
		String toName = ObjectInternal.getObjectName(toId);

		String name = "App" + fromName + toName;
		String table = ("app_" + fromName + "_" + toName).toLowerCase();
		String fk1 = "app_" + fromName + "_fk";
		String fk2 = "app_" + toName + "_fk";
		String objId = null, fk1Id = null, fk2Id = null;

		ObjectDB obj = g.getTmpObject("ObjectInternal");
		ObjectDB field = g.getTmpObject("Field");
		ObjectDB objfield = g.getTmpObject("ObjectFieldSystem");
		ObjectDB function = g.getTmpObject("Function");

		// Each temporary object is locked while it is reset, filled and created. A failing step
		// throws at once, and nothing in this method removes the records created by earlier steps.
		synchronized(obj) {
			obj.resetValues(true);
			// The default row id marks a new record; the row id read back after create is the one
			// the later steps link to.
			obj.setRowId(ObjectField.DEFAULT_ROW_ID);
			obj.setFieldValue("obo_name", name);
			obj.setFieldValue("obo_dbtable", table);
			obj.setFieldValue("row_module_id", moduleId);
			// Validation errors stop creation with the first one; after create, only a message
			// that Message.isError flags as an error stops it, so other messages pass.
			List<String> errs = Message.getErrors(obj.validate());
			if(errs!=null) throw new Exception("Error creating object " + name + " " + errs.get(0));
			String err = obj.create();
			if(err!=null && Message.isError(err)) throw new Exception("Error creating object " + name);
			objId = obj.getRowId();
		}

		synchronized(field) {
			field.resetValues(true);
			field.setRowId(ObjectField.DEFAULT_ROW_ID);
			field.setFieldValue("fld_name", fk1);
			field.setFieldValue("fld_dbname", fk1.toLowerCase());
			field.setFieldValue("fld_type", "0");
			field.setFieldValue("fld_size", "11");
			field.setFieldValue("fld_fonctid", "1");
			field.setFieldValue("fld_required", "1");
			field.setFieldValue("fld_research", "1");
			field.setFieldValue("row_module_id", moduleId);
			List<String> errs = Message.getErrors(field.validate());
			if(errs!=null) throw new Exception("Error creating FK1 " + fk1 + " " + errs.get(0));
			String err = field.create();
			if(err!=null && Message.isError(err)) throw new Exception("Error creating FK1 " + fk1);
			fk1Id = field.getRowId();

			// The second key field is defined exactly like the first except for its names.
			field.resetValues(true);
			field.setRowId(ObjectField.DEFAULT_ROW_ID);
			field.setFieldValue("fld_name", fk2);
			field.setFieldValue("fld_dbname", fk2.toLowerCase());
			field.setFieldValue("fld_type", "0");
			field.setFieldValue("fld_size", "11");
			field.setFieldValue("fld_fonctid", "1");
			field.setFieldValue("fld_required", "1");
			field.setFieldValue("fld_research", "1");
			field.setFieldValue("row_module_id", moduleId);
			errs = Message.getErrors(field.validate());
			if(errs!=null) throw new Exception("Error creating FK2 " + fk2 + " " + errs.get(0));
			err = field.create();
			if(err!=null && Message.isError(err)) throw new Exception("Error creating FK2 " + fk2);
			fk2Id = field.getRowId();
		}

		synchronized(objfield) {
			// Field order: fk1 gets 100 and the from object's functional-id fields 110, 120, and
			// so on; order is then raised to the next multiple of 100 for fk2, and the to object's
			// fields follow in steps of 10. With three from fields order reaches 130, fk2 gets 200
			// and the to fields start at 210; with none, order is still 100 and fk2 gets 100 as
			// well.
			int order = 100;
			objfield.resetValues(true);
			objfield.setRowId(ObjectField.DEFAULT_ROW_ID);
			objfield.setFieldValue("obf_object_id", objId);
			objfield.setFieldValue("obo_name", name); // the table its column is added to
			objfield.setFieldValue("obf_field_id", fk1Id);
			objfield.setFieldValue("obf_order", "" + order);
			objfield.setFieldValue("obf_ref_object_id", fromId);
			objfield.setFieldValue("obf_card", "0,n");
			objfield.setFieldValue("obf_cascad", "C");
			objfield.setFieldValue("row_module_id", moduleId);
			if(Message.isError(objfield.create())) throw new Exception("Error creating object field " + fk1);

			// The admin grant is given access to the from object before its temporary instance is
			// requested.
			g.addAccessObject(fromName);
			ObjectDB from = g.getTmpObject(fromName);
			List<ObjectField> uk = from.getFunctId();
			for(int i=0; uk!=null && i<uk.size(); i++) {
				order+=10;
				ObjectField f = uk.get(i);
				objfield.resetValues(true);
				objfield.setRowId(ObjectField.DEFAULT_ROW_ID);
				objfield.setFieldValue("obf_object_id", objId);
				objfield.setFieldValue("obf_field_id", f.getId());
				objfield.setFieldValue("obf_order", "" + order);
				// A key field that is itself a reference keeps pointing at its own referenced
				// field and object; any other key field is reached through fk1 and the from
				// object.
				objfield.setFieldValue("obf_ref_field_id", (f.isReferenced()) ? ObjectField.getFieldId(f.getRefFieldName()) : fk1Id);
				objfield.setFieldValue("obf_ref_object_id", (f.isReferenced()) ? ObjectDB.getObjectId(f.getRefObjectName()) : fromId);
				objfield.setFieldValue("row_module_id", moduleId);
				if(Message.isError(objfield.create())) throw new Exception("Error creating object field " + f.getName());
			}

			while(order%100!=0) order+=10;
			objfield.resetValues(true);
			objfield.setRowId(ObjectField.DEFAULT_ROW_ID);
			objfield.setFieldValue("obf_object_id", objId);
			objfield.setFieldValue("obo_name", name); // the table its column is added to
			objfield.setFieldValue("obf_field_id", fk2Id);
			objfield.setFieldValue("obf_order", "" + order);
			objfield.setFieldValue("obf_ref_object_id", toId);
			objfield.setFieldValue("obf_card", "0,n");
			objfield.setFieldValue("obf_cascad", "C");
			objfield.setFieldValue("row_module_id", moduleId);
			if(Message.isError(objfield.create())) throw new Exception("Error creating object field " + fk2);

			g.addAccessObject(toName);
			ObjectDB to = g.getTmpObject(toName);
			uk = to.getFunctId();
			for(int i=0; uk!=null && i<uk.size(); i++) {
				order+=10;
				ObjectField f = uk.get(i);
				objfield.resetValues(true);
				objfield.setRowId(ObjectField.DEFAULT_ROW_ID);
				objfield.setFieldValue("obf_object_id", objId);
				objfield.setFieldValue("obf_field_id", f.getId());
				objfield.setFieldValue("obf_order", "" + order);
				objfield.setFieldValue("obf_ref_field_id", (f.isReferenced()) ? ObjectField.getFieldId(f.getRefFieldName()) : fk2Id);
				objfield.setFieldValue("obf_ref_object_id", (f.isReferenced()) ? ObjectDB.getObjectId(f.getRefObjectName()) : toId);
				objfield.setFieldValue("row_module_id", moduleId);
				if(Message.isError(objfield.create())) throw new Exception("Error creating object field " + f.getName());
			}

		}

		// Two functions are created for the new object, named "-CRUD" and "-R" after it, each with
		// its own fct_function code.
		synchronized(function) {
			function.resetValues(true);
			function.setRowId(ObjectField.DEFAULT_ROW_ID);
			function.setFieldValue("fct_name", name + "-CRUD");
			function.setFieldValue("fct_object_id", objId);
			function.setFieldValue("fct_function", "CMS");
			function.setFieldValue("row_module_id", moduleId);
			if(Message.isError(function.create())) throw new Exception("Error creating function " + name + "-CRUD");

			function.resetValues(true);
			function.setRowId(ObjectField.DEFAULT_ROW_ID);
			function.setFieldValue("fct_name", name + "-R");
			function.setFieldValue("fct_object_id", objId);
			function.setFieldValue("fct_function", "L");
			function.setFieldValue("row_module_id", moduleId);
			if(Message.isError(function.create())) throw new Exception("Error creating function " + name + "-R");
		}

		// display wraps this id as {"id":...} for the client.
		return objId;
	}
}
