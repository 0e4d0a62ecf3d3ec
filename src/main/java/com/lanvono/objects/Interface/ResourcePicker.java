/*
 * Renders the HTML body of a picker that chooses an icon for a field of a parent form. It resolves
 * the parent object and target field from the request parameters. It lists disposition images from
 * its own search, grouped under one heading per disposition, then icon codes under the icon/
 * prefix sorted by name. Clicking an entry calls updateParent in the parent window with the chosen
 * name and closes the picker; each value placed in that script passes through jsString first.
 */
package com.lanvono.objects.Interface;

import com.lanvono.util.Datamap;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.tools.ServletParameters;

import java.util.List;

/**
 * Resource picker
 */
public class ResourcePicker extends ObjectDB {
	private static final long serialVersionUID = 1L;

	/**
	 * Script that closes the picker through the parent window; it is also bound to the escape
	 * handler.
	 */
	private static String CLOSE_JS = "window.parent.closeSelect();";
	
	@Override
	public String displayDataMap(Object selector, Object parameters, Object nav) throws Exception {
		ServletParameters params = (ServletParameters)parameters;
		String form = params.getParameter("form");
		if (form==null)
			form = "";
		String extInput = params.getParameter("extinput");
		if (extInput==null)
			extInput = "";
		String parent = params.getParameter("parent");
		String parentInst = params.getParameter("parentInst");
		// Without parentInst, the parent instance name defaults to the_ followed by the parent
		// object name.
		if (parentInst == null) parentInst = "the_" + parent;
		ObjectDB parentObj = getGrant().getObject(parentInst, parent);
		setParentObject(parentObj);
		
		// dmidx is required and must parse as an integer; it selects the parent's data map entry,
		// and the target field is that entry's first input plus the optional extinput suffix.
		int dmidx = Integer.parseInt(params.getParameter("dmidx"));
		List<Datamap> dm = (List)parentObj.getDataMap().get(dmidx);
		String field = dm.get(0).getInputA() + extInput;
		String jsForm = jsString(form);
		String jsField = jsString(field);
		String jsParent = jsString(String.valueOf(parent));
		
		StringBuilder html = new StringBuilder();
		html.append(HTMLTool.title(getGrant(),
				Tool.toHTML(getGrant().T("SELECT") + " " + getDisplay()),
				getIconCode() == null ? "object" : getIconCode(), 
						"link", null, HTMLTool.prepareURLs(getGrant(), getCtxHelp("M"))));
		html.append(HTMLTool.jsBlock("function default_escpressed() { "+CLOSE_JS+" }"));
		// Filters are reset so the search below is not narrowed by earlier filters.
		resetFilters();		
		

		// list of available resources		
		List<String[]> list = search();
		// Tab indexes start at 100 and keep increasing across both lists.
		int tab = 100;
		String curDispo = null;
		for (int i=0; i<list.size(); i++) {
			setValues(list.get(i));
			String dispo = getFieldValue("res_object");
			// Only disposition-owned resources go into this section; a new heading opens whenever
			// the owner changes, so the search order decides the grouping.
			if (dispo.startsWith("Disposition:")) {
				String name = getFieldValue("res_code");
				String imageId = getFieldValue("res_image");
				String url = HTMLTool.getDocumentURL("Resource", "res_image", getRowId(), imageId, "inline", true, true);
				String js = "updateParent(window.parent,'"+jsForm+"',['"+jsString(name)+"'],['"+jsField+"'],'"+jsParent+"'); "+CLOSE_JS;
				if (curDispo==null || ! curDispo.equals(dispo)) {
					// display disposition name
					String d = getGrant().simpleQuery("select dis_code from m_disposition where row_id="+dispo.split(":")[1]);
					// A later group first closes the previous group's div.
					if (curDispo!=null) {
						html.append("</div>");
						html.append("<h1 class=\"iconpicker\" style=\"clear:both;\">Icons "+d+"</h1>");						
					} else {
						html.append("<h1 style=\"clear:both;\">Icons "+d+"</h1>");
					}
					html.append("<div>");
					curDispo = dispo;
				}				
				html.append("<div class=\"iconpicker\" onclick=\""+js+"\" tabindex=\""+(tab++)+"\">");				
				html.append("<img style=\"max-height:50px;\" src=\""+url+"\"><br />");
				html.append(name);
				html.append("</div>");
			}			
		}
		// Closes the last group's div if any disposition entry was written.
		if (curDispo!=null) 
			html.append("</div>");	
		
		// list of icons
		List<String> icons = getGrant().getResourceCodes("ICO", null, null);
		if (!Tool.isEmpty(icons)) {
			html.append("<h1 class=\"iconpicker\" style=\"clear:both;\">Small icons</h1>");
			html.append("<div>");
			// sort icons			
			for (int i=0; i<icons.size(); i++) {
				String code1 = icons.get(i);
				for (int j=i+1; j<icons.size(); j++) {
					String code2 = icons.get(j);
					if (code1.compareTo(code2) > 0) {
						icons.set(i, code2);
						icons.set(j, code1);
						code1 = code2;
					}
				}
			}
			// build html
			for (int i=0; i<icons.size(); i++) {
				String name = icons.get(i);
				// Only codes starting with icon/ are shown, with the prefix removed, e.g.
				// icon/home gives home.
				if (name.startsWith("icon/")) { // filter icons
					name = name.substring(5);
					String url = HTMLTool.getIconURL(getGrant(), name);						
					String js = "updateParent(window.parent,'"+jsForm+"',['"+jsString(name)+"'],['"+jsField+"'],'"+jsParent+"'); "+CLOSE_JS;

					html.append("<div class=\"iconpicker\" onclick=\""+js+"\" tabindex=\""+(tab++)+"\">");
					html.append("<img style=\"max-height:50px;\" src=\""+url+"\"><br />");
					html.append(name);
					html.append("</div>");
				}
			}
			html.append("</div>");
		}
		
		return html.toString();
	}

	private static String jsString(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' || c == ' ')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

}
