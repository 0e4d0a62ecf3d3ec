package com.lanvono.extobjects.Interface;

import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.Processus;
import com.lanvono.util.ExternalObject;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.Parameters;

public class SystemAddField extends ExternalObject {
	private static final long serialVersionUID = 1L;

	public SystemAddField() { }

	@Override public String display(Parameters params) {
		Grant g = getGrant();
		setDecoration(false);
		// Flags are set by the mere presence of the parameter. If both are present, link takes
		// precedence over stm.
		boolean link = params.getParameter("link")!=null;
		boolean stm = params.getParameter("stm")!=null;
		String modeldiv = params.getParameter("modeldiv");
		String objId = params.getParameter("row_id");
		if(objId==null) return g.T("NOT_GRANTED"); //The row_id parameter is necessary
		//Launch the correct Process
		String pcs = link ?"CreateObjectLink" :stm ?"CreateStateModel" :"CreateObjectField";
		if(!g.accessProcess(pcs)) return g.T("NOT_GRANTED");
		Processus p = g.getProcessus(pcs, null);
		ActivityFile af = p.getCurrentActivity();
		// When the process already has a current activity and no model view is involved, that
		// activity is resumed instead of starting a new instance.
		if(af!=null && modeldiv==null){
			if(g.isResponsive())
				return javascript("$ui.displayWorkflow(null,'"+pcs+"')");
			else{
				String url = HTMLTool.getProcessURL("form", pcs, "step="+af.getActivity().getStep()+"&pid="+p.getPID()+"&aid="+af.getAID()+"&action=none");
				return sendRedirect(url);
			}
		}
		// The new instance is driven step by step. Each step is locked, given its data, then
		// validated, and the next activity is taken from the returned message.
		p.instantiate();
		Message m = p.activate();
		if(m.isOk()){
			//Activate the process
			ActivityFile selectModule = (ActivityFile)m.get("Activity");
			//Lock the activity
			m = p.lock(selectModule.getActivity(), selectModule.getAID());
			//Add to the activities module where the object belongs
			String mdlId =g.simpleQuery("select row_module_id from m_object where row_id='"+Tool.toSQL(objId)+"'");
			selectModule.addDataFile("Field", "row_id", mdlId);
			//Validate the selection to pass to the next step
			ObjectDB mdl = g.getProcessObject("Module");
			m = p.validate(selectModule,mdl);

			//add the object where the field goes in
			ActivityFile selectObject = (ActivityFile)m.get("Activity");
			m = p.lock(selectObject.getActivity(), selectObject.getAID());
			selectObject.addDataFile("Field", "row_id", objId);
			ObjectDB o = g.getProcessObject("ObjectInternal");
			m = p.validate(selectObject,o);
			
			//get the Filter field if a link and a filter is given
			String refId = params.getParameter("refid");
			// The two reference steps run only for links with a refid, when called from a model
			// view or the responsive UI. Otherwise the user picks the reference on the form.
			if(link && (modeldiv!=null || g.isResponsive()) && refId!=null){
				ActivityFile searchRef = (ActivityFile)m.get("Activity");
				m = p.lock(searchRef.getActivity(), searchRef.getAID());
				searchRef.addDataFile("Filter", "row_id", refId);
				ObjectDB ref = g.getProcessObject("ObjectInternal"); //The same object
				m = p.validate(searchRef,ref);
				
				//Select the correct field
				ActivityFile selectRef = (ActivityFile)m.get("Activity");
				m = p.lock(selectRef.getActivity(), selectRef.getAID());
				selectRef.addDataFile("Field", "row_id", refId);
				m = p.validate(selectRef,ref);
			}
			ActivityFile next = (ActivityFile)m.get("Activity");
			// The step name must match the activity reached above. A link from a model view with a
			// refid stops after the reference steps (COBL-LNK), and otherwise at the reference search
			// (COBL-SCH).
			String step = link ?( modeldiv!=null && refId!=null ?"COBL-LNK" :"COBL-SCH") :stm ?"CSTM-FLD" :"COBF-FLD";
			if(g.isResponsive()){
				p.lock(next.getActivity(), next.getAID());
				return javascript("$ui.displayWorkflow(null,'"+pcs+"')");
			}else{
				String url = HTMLTool.getProcessURL("form", pcs, "step="+step+"&pid="+p.getPID()+"&aid="+next.getAID()+"&action=lock"+(modeldiv!=null ?"&modeldiv="+modeldiv :""));
				return sendRedirect(url);
			}
		}
		return g.T("NOT_GRANTED");
	}
}
