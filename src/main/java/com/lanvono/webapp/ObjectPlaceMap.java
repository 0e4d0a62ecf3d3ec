/*
 * Renders an object's rows as markers on a map. init must be called first to bind the page, the
 * object, its grant and the named place map. display then searches the object's rows and emits a
 * map container plus a script run on load. Each row whose coordinates field holds two numbers
 * separated by ';' gets a marker whose info box shows up to three labels and an address. Clicking
 * the info box opens that row's form.
 */
package com.lanvono.webapp;

import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.PlaceMap;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.tools.ServletParameters;

import java.util.List;

/**
 * HTML pour plan géolocalisé
 */
public class ObjectPlaceMap {

	// =================================================================================================================
	// INTERFACE

	/**
	 * Page HTML courante
	 */
	protected HTMLPage m_html = null;
	public HTMLPage getPage() { return m_html; }

	/**
	 * Objet
	 */
	private ObjectDB m_object = null;
	public ObjectDB getObject() { return m_object; }

	/**
	 * Contexte utilisateur
	 */
	private Grant m_grant = null;
	public Grant getGrant() { return m_grant; }

	/**
	 * Plan géolocalisé
	 */
	private PlaceMap m_placemap = null;
	public PlaceMap getPlaceMap() { return m_placemap; }

	/**
	 * Initialisation
	 * @param p Page HTML
	 * @param obj Objet 
	 * @param placemap Nom du plan géolocalisé
	 */
	public void init(HTMLPage p, ObjectDB obj, String placemap) {
		m_html = p;
		m_object = obj;
		m_grant = obj.getGrant();
		m_placemap = obj.getPlaceMap(placemap);
	}

	// =================================================================================================================
	// IMPLEMENTATION

	/**
	 * Affichage
	 * @param params Paramètres HTML
	 * @return Code HTML
	 */
	public String display(ServletParameters params) {
		StringBuilder html = new StringBuilder();

		// Before init, the object is null and display returns an empty string.
		if(m_object!=null) {
			// Construction de la liste des marqueurs
			synchronized (m_object) {
				String nav = params.getParameter("nav");
				if(nav==null) nav="";

				m_object.initPlaceMap(m_placemap);

				StringBuilder js = new StringBuilder();

				// Each configured field name becomes a column index into the search rows. An index
				// of -1 means the field is not configured, and that part of the marker is left
				// out.
				int idxCoords = Tool.isEmpty(m_placemap.getCoordinatesFieldName()) ? -1 : m_object.getFieldIndex(m_placemap.getCoordinatesFieldName(), false);
				ObjectField fldLabel1 = Tool.isEmpty(m_placemap.getLabel1FieldName()) ? null : m_object.getField(m_placemap.getLabel1FieldName(), false);
				int idxLabel1 = fldLabel1!=null ? fldLabel1.getIndex(m_object) : -1;
				ObjectField fldLabel2 = Tool.isEmpty(m_placemap.getLabel2FieldName()) ? null : m_object.getField(m_placemap.getLabel2FieldName(), false);
				int idxLabel2 = fldLabel2!=null ? fldLabel2.getIndex(m_object) : -1;
				ObjectField fldLabel3 = Tool.isEmpty(m_placemap.getLabel3FieldName()) ? null : m_object.getField(m_placemap.getLabel3FieldName(), false);
				int idxLabel3 = fldLabel3!=null ? fldLabel3.getIndex(m_object) : -1;
				ObjectField fldAddress = Tool.isEmpty(m_placemap.getAddressFieldName()) ? null : m_object.getField(m_placemap.getAddressFieldName(), false);
				int idxAddress = fldAddress!=null ? fldAddress.getIndex(m_object) : -1;

				String id = "placemap_"+m_placemap.getName();
				List<String[]> rows = m_object.search();
				for(int i=0; i<rows.size(); i++) {
					String[] row = rows.get(i);
					if(idxCoords>=0 && !Tool.isEmpty(row[idxCoords])) {
						String[] c = row[idxCoords].split(";");
						// Values without exactly two parts are skipped. "48.85;2.35" gives
						// addMarker(48.85, 2.35, …), and a part that does not parse becomes 0.
						if(c.length==2) {
							// row[0] is passed to the _open function as the row id. Label values
							// are formatted with getDisplayValue and HTML-escaped, and the whole
							// box is escaped again for JavaScript.
							String info = "<div class=\"placemap_info\" onclick=\""+id+"_open("+row[0]+");\">"+(idxLabel1>=0 && !Tool.isEmpty(row[idxLabel1]) ? "<span class=\"placemap_label1\">"+Tool.toHTML(fldLabel1.getDisplayValue(m_grant, row[idxLabel1]))+"</span>" : "")+(idxLabel2>=0 && !Tool.isEmpty(row[idxLabel2]) ? "<br/><span class=\"placemap_label2\">"+Tool.toHTML(fldLabel2.getDisplayValue(m_grant, row[idxLabel2]))+"</span>" : "")+(idxLabel3>=0 && !Tool.isEmpty(row[idxLabel3]) ? "<br/><span class=\"placemap_label3\">"+Tool.toHTML(fldLabel3.getDisplayValue(m_grant, row[idxLabel3]))+"</span>" : "")+(idxAddress>=0 && !Tool.isEmpty(row[idxAddress]) ? "<br/><span class=\"placemap_address\">"+Tool.toHTML(fldAddress.getDisplayValue(m_grant, row[idxAddress]))+"</span>" : "")+"</div>";
							js.append("$g.addMarker(").append(Tool.parseDouble(c[0],0)).append(", ").append(Tool.parseDouble(c[1],0)).append(", null, '").append(Tool.toJS(info)).append("');");
						}
					}
				}

				html.append("<div id=\""+id+"\" class=\"placemap\"></div>");

				// Ouverture de l'objet dans l'onglet courant
				String open = m_object.getGrant().isResponsive() ?
						"function "+id+"_open(rowId) { window.parent.$ui.displayForm(null, \""+m_object.getName()+"\", rowId, { nav:\"add\" }); }\n" :
						"function "+id+"_open(rowId) { openInFrame(getTop().frame_work, \""+HTMLTool.getFormURL(m_object,"ROWID","nav=add")+"\".replace(/ROWID/, rowId)); }\n";
				// The marker calls run on load after initMap, so $g is set when addMarker is
				// called. In responsive mode _open goes through the parent $ui, and otherwise it
				// replaces ROWID in the form URL with the row id.
				html.append(HTMLTool.jsBlock(open + HTMLTool.jsOnload("var $g = Lanvono.Gmap;$g.initMap(\""+id+"\");"+js.toString())));
			}
		}

		return html.toString();
	}
}
