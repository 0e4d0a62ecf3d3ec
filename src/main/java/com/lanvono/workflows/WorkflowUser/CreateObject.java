package com.lanvono.workflows.WorkflowUser;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.DataFile;
import com.lanvono.bpm.Processus;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;
import com.lanvono.webapp.ObjectContextWeb;
import com.lanvono.webapp.ObjectDocument;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sub workflow for object creation
 */
public class CreateObject extends CreateCommon {
	private static final long serialVersionUID = 1L;

	private String objectId = null;
    private String objectName = null;

    @Override
	public void postInstantiate(Grant g){
		super.postInstantiate(g);
		simplifyObjectInternal(g);		
		this.objectId = null;
	    this.objectName = null;
    }

	/**
	 * Method execute after each step validation
	 */
	@Override
	public void postValidate(ActivityFile context) {
		String step = context.getActivity().getStep();
		if(easyMode) { //in easymode, return the code indicating easymode from the preceding step
			if(context.getDataValue("Return","Code")==null)
				context.addDataFile("Return","Code","EASYMODE");
			else
				context.setDataFile("Return","Code","EASYMODE");
		}

		if ("COBJ-TPL".equals(step)) //choose the template
			assignTemplate(context);
		else if("COBJ-TSL".equals(step)) //translate the fieldsets
			translateArea(context);
		else if ("COBJ-GRT".equals(step)) //assign the access rights
			addGrants(context);
		else if ("COBJ-DOM".equals(step))
			addMaps(context);
		else if ("COBJ-MAP".equals(step))//the object was added to an existing domain, a map for this object is created
			addMaps(context);
		else if("COBJ-END".equals(step)){
			if(easyMode){
				addFields(context);
			}
		}
	}
	/**
	 * Method executed after step cancel
	 * @param context 
	 */
	@Override
	public void postCancel(ActivityFile context){
		String step = context.getActivity().getStep();
		if ("COBJ-DOM".equals(step)) //add the return code when the user cancels on domain step (no domain was created)
			context.addDataFile("Return","Code","nomap");
	}
	
	/**
	 * load object id and name created on step COBJ-NEW
	 * @param context 
	 */
	private void loadIds(ActivityFile context) {
		// get name and ID of the object created by first step of this activity
		Activity a = getActivity("COBJ-NEW");
		ActivityFile af = getContext(a);
		this.objectId = af.getDataFile("Field", "row_id", true).getValue(0);
		this.objectName = af.getDataFile("Field", "obo_name", true).getValue(0);
		this.moduleId = af.getDataFile("Field", "row_module_id", true).getValue(0);
	}
	
	/**
	 * Assign the selected template to the object
	 * A clone template/fieldsets with generic names is created
	 * @param context 
	 */
	private void assignTemplate(ActivityFile context) {
		// add template and fieldsets
		loadIds(context);
	
		String tplId = context.getDataFile("Data", "template", true).getValue(0);
		
		String tmpl = null;
		
		ObjectDB template = getGrant().getTmpObject("Template");
		template.resetFilters();
		if(template.select(tplId)) { //We use the selected template
			tmpl = template.getFieldValue("tpl_name");
			if(!Globals.getDefaultTemplateName().equals(tmpl)) { //it is not default template so create specific template with generic name
				template.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				template.setFieldValue("tpl_name", objectName); //set name as object
				template.setFieldValue("tpl_image", ""); //remove image
				template.setFieldValue("row_module_id", moduleId);
				template.create();			
				tplId = template.getRowId();
			}
		}
		if(tplId!=null && tplId.matches("\\d+"))
			getGrant().update("update m_object set obj_template_id="+tplId+" where row_id="+objectId);

		// if template = default we don't add fieldsets
		if(!Globals.getDefaultTemplateName().equals(tmpl)) { //It is not default template so add fieldsets
			ObjectDB area = getGrant().getTmpObject("ObjectFieldArea");
			//create fieldsets with generic names, one fieldset when no template was found
			int n = tmpl==null?1:Integer.parseInt(tmpl.substring(4,5));
			for(int i=0; i<n; i++) {
				String a = objectName + "-" + (i+1);
				area.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				area.setFieldValue("ofa_name", a);
				area.setFieldValue("ofa_position", i+1);
				area.setFieldValue("ofa_title", true);
				area.setFieldValue("row_module_id", moduleId);
				area.create();
			}
		}
	}
	
	/**
	 * translate the fieldsets
	 * @param context 
	 */
	private void translateArea(ActivityFile context) {
		loadIds(context);
		List<DataFile> vdf = context.getDataFiles("Data");
		ObjectDB tslo = getGrant().getTmpObject("TranslateObject");
		ObjectDB tsla = getGrant().getTmpObject("TranslateFieldArea");
		for (int i = 0; vdf != null && i < vdf.size(); i++) {
			DataFile df = vdf.get(i);
			if (df != null) {
				// get value entered by user
				String val = df.getValue(0);
				if(val==null || val.length()==0)
					continue;
				
				String name = df.getName();
				
				if(name.startsWith("obj")) { // translation of object
					String lang = name.substring(3);
					tslo.resetFilters();
					tslo.setFieldFilter("tsl_id", objectId);
					tslo.setFieldFilter("tsl_lang", lang);
					@SuppressWarnings("unchecked")
					List<String[]> v = tslo.search();
					if(!v.isEmpty()) {
						tslo.setValues(v.get(0));
						tslo.setFieldValue("tsl_value", val);
						tslo.setFieldValue("row_module_id", moduleId);
						tslo.update();
					}
				}
				else if(name.startsWith("area")) { // translation of fieldset
					String a = name.substring(4, 5);
					String lang = name.substring(5);
					String areaName = objectName+"-"+a;
					tsla.resetFilters();
					tsla.setFieldFilter("ofa_name", areaName);
					tsla.setFieldFilter("tsl_lang", lang);
					@SuppressWarnings("unchecked")
					List<String[]> v = tsla.search();
					if(!v.isEmpty()) {
						tsla.setValues(v.get(0));
						tsla.setFieldValue("tsl_value", val);
						tsla.setFieldValue("row_module_id", moduleId);
						tsla.update();
					}
				}			
			}
		}
	}
	
	private void addGrants(ActivityFile context) {
		loadIds(context);
		
		List<DataFile> vdf = context.getDataFiles("Data");
		Map<String,String> h = new HashMap<String,String>();
		
		// analyze functions assigned to each group
		for (int i = 0; vdf != null && i < vdf.size(); i++) {
			DataFile df = vdf.get(i);
			if (df != null) {
				// get value entered by user
				String val = df.getValue(0);
				if (val != null && val.length() != 0) {
					String[] name = df.getName().split("_");
					if (name != null && name.length == 2) {
						String grpId = name[0];
						String funct = name[1];

						String f = h.get(grpId);
						if (f == null){
							h.put(grpId, convertFunct(funct));
						}
						else {
							String c = convertFunct(funct);
							if("C".equals(c)) {
								if("L".equals(f))
									h.put(grpId, "C");
								else if("M".equals(f))
									h.put(grpId, "CM");
								else if("S".equals(f))
									h.put(grpId, "CS");
								else if("MS".equals(f))
									h.put(grpId, "CMS");
							}
							else if("M".equals(c)) {
								if("L".equals(f))
									h.put(grpId, "M");
								else if("C".equals(f))
									h.put(grpId, "CM");
								else if("S".equals(f))
									h.put(grpId, "MS");
								else if("CS".equals(f))
									h.put(grpId, "CMS");
							}
							else if("S".equals(c)) {
								if("L".equals(f))
									h.put(grpId, "S");
								else if("C".equals(f))
									h.put(grpId, "CS");
								else if("M".equals(f))
									h.put(grpId, "MS");
								else if("CM".equals(f))
									h.put(grpId, "CMS");
							}
						}
					}
				}
			}		
		}

		ObjectDB function = getGrant().getTmpObject("Function");
		ObjectDB grant = getGrant().getTmpObject("Grant");
		for(String grpId : h.keySet()) {
			String funct = h.get(grpId);
			
			String functName = objectName + "-" + funct.replace('M', 'U').replace('S', 'D').replace('L', 'R');

			@SuppressWarnings("unchecked")
			List<String[]> v;
			// create simple and unique function for each object and function
			function.resetFilters();
			function.setFieldFilter("fct_name", functName);
			v = function.search();
			if (v.isEmpty()) {
				function.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				function.setFieldValue("fct_name", functName);
				function.setFieldValue("fct_object_id", objectId);
				function.setFieldValue("fct_function", funct);
				function.setFieldValue("row_module_id", moduleId);
				function.create();
			}
			else
				function.setValues(v.get(0));

			// create grant for each function
			grant.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			grant.setFieldValue("grt_group_id", grpId);
			grant.setFieldValue("grt_function_id", function.getRowId());
			grant.setFieldValue("grt_activ", true);
			grant.setFieldValue("row_module_id", moduleId);
			grant.create();
		}	
	}

	private void addFields(ActivityFile context){
		loadIds(context);
		
		//create mandotary fields for object
		String  fieldCodeId=createFieldCode(objectName);
		String  fieldLabelId=createFieldLabel(objectName);

		//link field to object m_object_field
		createObjectField(objectId,new String[]{fieldCodeId,fieldLabelId});
		

	}


	//create the technical field "code" for the object
	private String createFieldCode(String objectName){

		ObjectDB field = getGrant().getTmpObject("Field");
		String fieldName = "code";
		String fieldDBName = "code";
		field.resetFilters();
		@SuppressWarnings("unchecked")
		String fld_type_id = getGrant().simpleQuery("select row_id from m_field_type where flt_code='CODE'");

		ObjectDB mdl =getGrant().getTmpObject("Module");
		mdl.select(moduleId);

		field.setFieldFilter("fld_name", fieldName);
		@SuppressWarnings("unchecked")
		List<String[]> v= field.search();
		if (v.isEmpty()) {
			field.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			field.setFieldValue("fld_name", fieldName);
			field.setFieldValue("fld_dbname", fieldDBName);
			
			field.setFieldValue("fld_visible", ObjectField.VIS_BOTH);
			field.setFieldValue("fld_updatable", 1);
			field.setFieldValue("fld_required", "1");
			field.setFieldValue("fld_fonctid", "1");
			field.setFieldValue("fld_research", 1);
			field.setFieldValue("fld_indexable", "1");
			field.setFieldValue("fld_size", 50);
			field.setFieldValue("fld_type", ObjectField.TYPE_REGEXP);
			field.setFieldValue("fld_type_id", fld_type_id);
			field.setFieldValue("fld_copy", "0");
			field.setFieldValue("fld_updall", "0");
			
			field.setFieldValue("row_module_id", moduleId);
			field.setFieldValue("row_module_id.mdl_name", mdl.getFieldValue("mdl_name"));
			field.validate();
			field.create();
		}
		else{
			field.setValues(v.get(0));

		}
		return field.getRowId();
	}

	//create the technical field "label" for the object
	private String createFieldLabel(String objectName){

		ObjectDB mdl =getGrant().getTmpObject("Module");
		mdl.select(moduleId);

		ObjectDB field = getGrant().getTmpObject("Field");
		String fieldName = "label";
		String fieldDBName = "label";
		field.resetFilters();
		field.setFieldFilter("fld_name", fieldName);
		@SuppressWarnings("unchecked")
		List<String[]> v = field.search();
		if (v.isEmpty()) {
			field.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			field.setFieldValue("fld_name", fieldName);
			field.setFieldValue("fld_dbname", fieldDBName);
			
			field.setFieldValue("fld_visible", ObjectField.VIS_BOTH);
		       
			field.setFieldValue("fld_updatable", 1);
		       
			field.setFieldValue("fld_required", "0");
			field.setFieldValue("fld_fonctid", "0");
			field.setFieldValue("fld_research", 1);
		        field.setFieldValue("fld_indexable", "0");
		        
			field.setFieldValue("fld_size", 100);
			field.setFieldValue("fld_type", ObjectField.TYPE_STRING);			
			field.setFieldValue("fld_copy", "1");
			field.setFieldValue("fld_updall", "1");
			
			field.setFieldValue("row_module_id", moduleId);
			field.setFieldValue("row_module_id.mdl_name", mdl.getFieldValue("mdl_name"));
			field.validate();
			field.create();
		}
		else{
			field.setValues(v.get(0));

		}
		return field.getRowId();
	}
	
	
		//link the given fields to the object
	private void createObjectField(String objectId,String[] fieldId){

		ObjectDB mdl =getGrant().getTmpObject("Module");
		mdl.select(moduleId);

		ObjectDB objectfield = getGrant().getTmpObject("ObjectFieldSystem");
		int order=0;
    for(int i=0;i<fieldId.length;i++){
		
		objectfield.resetFilters();
		objectfield.setFieldFilter("obf_object_id", objectId);
		objectfield.setFieldFilter("obf_field_id", fieldId[i]);
		
		@SuppressWarnings("unchecked")
		List<String[]> v= objectfield.search();
		if (v.isEmpty()) {
		
			objectfield.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			objectfield.setFieldValue("obf_object_id", objectId);
			// the object name names the table that gets the column
			objectfield.setFieldValue("obo_name", objectName);
			objectfield.setFieldValue("obf_field_id", fieldId[i]);
			order=order+10;
			objectfield.setFieldValue("obf_order",order);
			objectfield.setFieldValue("row_module_id", moduleId);
			objectfield.setFieldValue("row_module_id.mdl_name", mdl.getFieldValue("mdl_name"));
			objectfield.create();
		}
		
	 }
	}

	
	private String convertFunct(String code) {
		if("C".equals(code)) // create
			return "C";
		else if("U".equals(code)) // update
			return "M";
		else if("D".equals(code)) // delete
			return "S";
		else // read
			return "L"; 		
	}

	/**
	 * Add map
	 * @param context 
	 */
	private void addMaps(ActivityFile context) {
		loadIds(context);
		
		// get ID of the domain created by the step COBJ-DOM
		Activity a = getActivity("COBJ-DOM");
		ActivityFile af = getContext(a);
		DataFile df = af.getDataFile("Field", "row_id", false);
		if(df==null) return;
		
		String domId = df.getValue(0);
			
		ObjectDB map = getGrant().getTmpObject("Map");
		if("COBJ-DOM".equals(context.getActivity().getStep())){
			//create a map default that contains only one object
			//check that there is no default map for this domain
			long n = Grant.getSystemAdmin().simpleQueryAsLong("select count(*) from m_map where map_domain_id="+domId);
			if(n==0){
				insertMap(map,domId,990);
				context.addDataFile("Return","Code","nomap");
			}
		}
		else{
			String mapId=null;
			df = context.getDataFile("Field", "row_id", false);
			if(df!=null) mapId=df.getValue(0);
			map.resetFilters();
			if(map.select(mapId)) { //add the object after the selected map: a new map with a higher order is created with the object
				insertMap(map, domId, map.getField("map_order").getInt());
			}
		}
	}
	
	private void insertMap(ObjectDB map, String domId, int order) {
		 // add the object in a specific map : insert a new map (in the database) with selected object and with a higher order
		// look for order available
		map.resetValues(true, ObjectField.DEFAULT_ROW_ID);
		map.setFieldValue("map_domain_id", domId);
		map.setFieldValue("map_object_id", objectId);
		map.setFieldValue("map_process_id", "");
		map.setFieldValue("row_module_id", moduleId);
		int max = 100;
		String err = null;
		do {
			order += 10;
			map.getField("map_order").setInt(order);
			err = map.create();
			max--;
		} while(err!=null && max>=0);
	}
	
	@SuppressWarnings("unchecked")
	public String templateTable(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) throws Exception {
		ObjectDB tpl = g.getTmpObject("Template");
		tpl.resetFilters();
		tpl.setFieldFilter("tpl_image", "is not null");
		List<String[]> v = tpl.search();

		addDynamicData(context , "template","");
		
		StringBuilder html = new StringBuilder();
		// get templates and add one by one if necessary
		html.append("<table class=\"table table-striped workform\"><tr>");
		for(int i=0; i<v.size(); i++) {
			if(i>0 && i%4==0)
				html.append("</tr><tr>");
			tpl.setValues(v.get(i));
			String tplId = tpl.getRowId();
			String tplName = tpl.getFieldValue("tpl_name");
			String url = ObjectDocument.getThumbnailURL(tpl, tpl.getField("tpl_image"), false);
			
			html.append("<td class=\"worktool\"><p>");
			html.append("&nbsp;<img src=\""+url+"\"/>&nbsp;<br/>");
			html.append("&nbsp;<input name=\"template\" type=\"radio\" value=\""+tplId+"\" "+(i==0?" checked=\"checked\"":"")+"/>&nbsp;");
			html.append(Tool.toHTML(tplName));
			html.append("<br/>&nbsp;</p></td>");
		}
		html.append("</tr></table>");
		return html.toString();
	}
	
	public String translateAreas(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) throws Exception {
		loadIds(context);
	
		Activity a = p.getActivity("COBJ-TSL");
		ActivityFile af = getContext(a);

		StringBuilder html = new StringBuilder();
		
		html.append("<table class=\"table table-striped worklist\">");
		// get languages
		String[] langCodes = g.getLangsCodes();
		String[] langValues = g.getLangsValues();
		
		// first row with language codes
		html.append("<tr>").append(getTdEmpty()); 
		for(int i=0; i<langValues.length; i++)
			html.append(getTdColumn(langValues[i]));
		html.append("</tr>");

		// second row with label object and its translations
		html.append("<tr class=\"worklist\">");
		html.append(getTdField(objectName));

		for(int i=0; i<langCodes.length; i++) {
			String lang = langCodes[i];
			String val = g.simpleQuery("select tsl_value from m_translate where tsl_id="+objectId+" and tsl_lang='"+lang+"' and tsl_type='O'");
			String name = "obj"+lang;
			addDynamicData(af, name, val);
			html.append(getTdInput(name, val, 50, 100));
		}
		html.append("</tr>");
		
		// rows (depends on template) with different fieldsets and its corresponding translations 
		ObjectDB area = g.getTmpObject("ObjectFieldArea");
		area.resetFilters();
		area.setFieldFilter("ofa_name", objectName+"-%"); //filter for getting only fieldsets created with this technical name
		List<String[]> v = area.search();

		for(int j=0; j<v.size(); j++) {
			String areaId = v.get(j)[0];
			html.append("<tr class=\"worklist"+(j%2==0?"alt":"")+"\">");
			html.append(getTdField("AREA "+(j+1)));
			for(int i=0; i<langCodes.length; i++) {
				String lang = langCodes[i];
				String val = g.simpleQuery("select tsl_value from m_translate where tsl_id="+areaId+" and tsl_lang='"+lang+"' and tsl_type='Z'");
				String name = "area"+(j+1)+lang;
				addDynamicData(af, name, val);
				html.append(getTdInput(name, val, 50, 100));
			}
			html.append("</tr>");
		}
		html.append("</table>");
		return html.toString();
	}

	@SuppressWarnings("unchecked")
	public String grantTable(Processus p, ActivityFile context, ObjectContextWeb ctx, Grant g) throws Exception {
		Activity a = p.getActivity("COBJ-GRT");
		ActivityFile af = getContext(a);

		StringBuilder html = new StringBuilder();
		
		html.append("<table class=\"table table-striped worklist\">");
		// column names : functions (SCUD)
		html.append("<tr>").append(getTdEmpty());
		String[] fct = { "SELECT", "CREATE", "UPDATE", "DELETE"};
		for(int j=0; j<fct.length; j++)
			html.append(getTdColumn(g.T(fct[j])));
		html.append("</tr>");
		
		// get easymode's default group
		String easymodeGroup=g.getParameter(SystemParameters.EASYMODE_DEFAULTGROUPNAME, "");
		// one row per group
		ObjectDB group = g.getTmpObject("Group");
		group.resetFilters();
		List<String[]> v = group.search();
		
		for(int i=0; i<v.size(); i++) {
			group.setValues(v.get(i));
			String groupId = group.getRowId();
			String groupName = group.getFieldValue("grp_name");
			boolean isEasymodeGroup = easyMode && groupName.equals(easymodeGroup);
			
			html.append("<tr class=\"worklist"+((i+1)%2==0?"alt":"")+"\">");
			html.append(getTdField(groupName));
			for(int j=0; j<fct.length; j++) {
				String name = groupId+"_"+fct[j].charAt(0);
				addDynamicData(af, name, "");
				html.append(getTdCheck(name, isEasymodeGroup));
			}
			html.append("</tr>");		
		}
		html.append("</table>");
		return html.toString();
	}
}
