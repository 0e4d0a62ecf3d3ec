package com.lanvono.util.engine;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.Data;
import com.lanvono.bpm.DataFile;
import com.lanvono.bpm.ProcessRoad;
import com.lanvono.bpm.ProcessService;
import com.lanvono.bpm.Processus;
import com.lanvono.bpm.Transition;
import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.UndoRedo;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.JSONTool;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process manager for running and managing BPM processes
 */
public class ProcessManager extends ProcessLoader implements com.lanvono.ejbs.ProcessManagerEJB
{
	/**
	 * Activates the process specified in parameter
	 * @param p Processus
	 * @return Message
	 * @throws Exception If an error occurs
	 */
	public Message activate(Processus p) throws Exception
	{
		Grant g=p.getGrant();

		// Pre-activate hook
		try {
			// A pre hook can veto the action by returning a non-OK message. Exceptions thrown by
			// any hook are logged and the action continues.
			Message m=p.preActivate();
			if (m!=null && !m.isOk()) return m;
		} catch(Exception e) { AppLog.error(getClass(),"activate","preActivate hook error",e,g); }
		
		Message m=new Message(); // Default is OK

		if (!p.isNewGranted(g)) {
			m.raiseError("BPM_NEW_NOT_GRANTED");
			return m;
		}

		if (p.isMultiUsers()) {
			ObjectDB oaf=Grant.getAdmin(g).getProcessObject("BPMActivityFile");

			synchronized(oaf) {	
				oaf.resetFilters();
				oaf.setFieldFilter("acf_pcf_id",p.getPID());
				// The begin activity file must already exist for this multi-user process. It is
				// then validated, which plans and routes onward through next.
				oaf.setFieldFilter("acy_type",Character.toString('B')); // Begin activity
				List<String[]> v=oaf.search(false);
				if (!v.isEmpty()) {
					//----Update process file status----
					ObjectDB opf=Grant.getAdmin(g).getProcessObject("BPMProcessFile");
					if (opf.select(p.getPID())) {
						opf.setFieldValue("pcf_status",'R');
						opf.save();
					}
			
					// Start activity hook
					try {
						p.postActivate();
					} catch(Exception e) { AppLog.error(getClass(),"activate","postActivate hook error",e,g); }
			
					Activity begin=p.getBegin();
					String id_begin=v.get(0)[0];
					ActivityFile context=getContext(begin,id_begin);
					m=validate(context,null);
				} else m.raiseError("BPM_BEGIN_NOT_FOUND");
			}
		} else {
			p.initProcessRoad();
		
			// Start activity hook
			try {
				p.postActivate();
			} catch(Exception e) { AppLog.error(getClass(),"activate","postActivate hook error",e,g); }

			Activity begin=p.getBegin();
			ActivityFile context=getContext(begin,null);
			m=validate(context,null);
		}
		
		return m;
	}

	/**
	 * Abandons the process specified in parameter
	 * @param p Processus
	 * @return Message
	 * @throws Exception If an error occurs
	 */
	public Message abandon(Processus p) throws Exception
	{
		Grant g=p.getGrant();

		// Pre-abandon hook
		try {
			Message m=p.preAbandon();
			if (m!=null && !m.isOk()) return m;
		} catch(Exception e) { AppLog.error(getClass(),"abandon","preAbandon hook error",e,g); }

		Message m=new Message();

		if (!p.isCancelGranted(g)) {
			m.raiseError("BPM_CANCEL_NOT_GRANTED");
			return m;
		}

		ActivityFile end=p.getContext(p.getEnd());

		if (end!=null) {
			String forward=getForward(end,null);
			if (forward!=null) m.put("Forward",forward);
		}
	
		// Cancel/remove 'running' activities
		if (!p.persistWhenTerminated())
			deleteInstance(p,g);
		else
			terminateInstance(p,'C'); // Abandoned
		
		//cancel "undo/redo"
		if(g.getFlagParameter("USE_UNDO_REDO") && p.isUndoable()){
			UndoRedo ur=(UndoRedo)g.getObjectParameter("_UNDO_REDO_");
			
			if(ur!=null){
				ur.undoAll(g);
			}
		}
		// The undo/redo stack is dropped whether or not it was replayed, so it does not leak into
		// the next process.
		g.removeParameter("_UNDO_REDO_");

		// Post-abandon hook
		try {
			p.postAbandon();
		} catch(Exception e) { AppLog.error(getClass(),"abandon","postAbandon hook error",e,g); }
		
		return m;
	}

	/**
	 * Terminates the process specified in parameter
	 * @param p Processus
	 * @return Message
	 * @throws Exception If an error occurs
	 */
	public Message terminate(Processus p) throws Exception
	{
		Grant g=p.getGrant();

		// Pre-terminate hook
		try {
			Message m=p.preTerminate();
			if (m!=null && !m.isOk()) return m;
		} catch(Exception e) { AppLog.error(getClass(),"terminate","preTerminate hook error",e,g); }

		Message m=new Message();

		if (!p.persistWhenTerminated())
			deleteInstance(p,g);
		else
			terminateInstance(p,'D'); // Done

		// Post-terminate hook
		try {
			p.postTerminate();
		} catch(Exception e) { AppLog.error(getClass(),"terminate","postTerminate hook error",e,g); }
		
		return m;
	}

	/**
	 * Terminate the specified instance
	 * @param p Processus
	 * @param status Process status
	 */
	private void terminateInstance(Processus p, char status)
	{
		Grant g=p.getGrant();
		String now=Tool.getCurrentDateTime();
		
		//----Update process file status----
		ObjectDB opf=Grant.getAdmin(g).getProcessObject("BPMProcessFile");
		opf.resetFilters();
		if (opf.select(p.getPID())) {
			opf.setFieldValue("pcf_status",status);
			opf.setFieldValue("pcf_end_dt",now);
			opf.save();
		}
	
		// Terminate/remove activities
		ObjectDB oaf=Grant.getAdmin(g).getProcessObject("BPMActivityFile");
		synchronized(oaf) {
			oaf.resetFilters();

			// Planned and waiting activities are removed
			oaf.setSearchSpec("acf_pcf_id="+p.getPID()+" and acf_status in ('P','W')");
			List<String[]> v=oaf.search(false);
			for (int i=0;i<v.size();i++)
				if (oaf.select(v.get(i)[0])) oaf.delete();
		
			// Running activities are removed
			oaf.setSearchSpec("acf_pcf_id="+p.getPID()+" and acf_status in ('R')");
			v=oaf.search(false);
			for (int i=0;i<v.size();i++)
				if (oaf.select(v.get(i)[0])) oaf.delete();
					
			// The default search spec is restored because the admin object is shared.
			oaf.setSearchSpec(oaf.getDefaultSearchSpec());
		}
	}
	
	/**
	 * Removes the specified process instance (screen flow memory or process file)
	 * @param p Processus
	 * @param g Grant
	 */
	private void deleteInstance(Processus p, Grant g)
	{
		if (p.isScreenFlow())
			clearScreenFlowMemory(p);
		else {
			ObjectDB opf=Grant.getAdmin(g).getProcessObject("BPMProcessFile");
			opf.resetFilters();
			if (opf.select(p.getPID()))
				opf.delete();
		}
	}

	/**
	 * Validate activity
	 * @param context AS context
	 * @param obj External object
	 * @return Message
	 * @throws Exception If an error occurs
	 */
	public Message validate(ActivityFile context, ObjectDB obj) throws Exception
	{
		String now=Tool.getCurrentDateTime();
		Activity a=context.getActivity();
		Processus p=a.getProcessus();
		Grant g=p.getGrant();
		
		// Pre-validate hook
		try {
			Message m=p.preValidate(context);
			if (m!=null && !m.isOk()) return m;
		} catch(Exception e) { AppLog.error(getClass(),"validate","preValidate hook error",e,g); }

		Message m=new Message();

		// Only user dialogs other than END and CALL need an existing lock in status 'R'. END and
		// CALL user dialogs fall through to the automatic branches below.
		if (a.isUserDialog() && a.getType()!='E' && a.getType()!='Z') // Sinon l'activite doit avoir deja ete lockee.
		{
			if (!a.isWriteGranted(g)) {
				m.raiseError("BPM_WRITE_NOT_GRANTED");
			} else if (context.getStatus()!=ActivityFile.STATE_RUNNING) {
				m.raiseError("BPM_ACTIVITY_NOT_LOCKED");
			} else {
				m=validUserActivity(context,g,obj);
				context=(ActivityFile)m.get("Activity");
			}
		} else {
			if (a.getType()=='N' || a.getType()=='U' || a.getType()=='D') {
				// Standard (form based) automatic activity
				context.setStartDate(now,true);
				context.setStatus(ActivityFile.STATE_RUNNING);
				m=validUserActivity(context,g,obj);
				context=(ActivityFile)m.get("Activity");
			} else if (a.getType()=='I') {
				// Invisible automatic activity
				context.setStartDate(now,true);
				context.setStatus(ActivityFile.STATE_RUNNING);
				
				DataFile df=context.getDataFile("Service","Name",true);
				if (df!=null) {
					String service=df.getValue(0);

					List<DataFile> param=context.getDataFiles("Input");

					ProcessService ps=new ProcessService(a.getProcessus(), service, context, param, g);
					ps.run();

					context.setDataFile("Return","Code",ps.getReturn());
				}
			} else if (a.getType()=='S') {
				//Activite asynchrone ou synchrone selon "Mode"
				context.setStartDate(now,true);
				context.setStatus(ActivityFile.STATE_RUNNING);				

				DataFile df=context.getDataFile("Service","Name",true);
				if (df!=null) {
					String service=df.getValue(0);

					List<DataFile> param=context.getDataFiles("Input");

					df=context.getDataFile("Service","Mode",false);
					boolean synch=true;
					// With no Mode the service runs synchronously. Any mode whose first letter is
					// 'S' (case-insensitive) is synchronous. An asynchronous run stores an empty
					// return code, because the result is not known yet.
					if (df!=null)
						synch=(df.getValue(0).toUpperCase().charAt(0)=='S');

					ProcessService ps=new ProcessService(a.getProcessus(), service, context, param, g);					
					if (synch) {
						ps.run();
						context.setDataFile("Return","Code",ps.getReturn());
					} else {						
						ps.start();
						context.setDataFile("Return","Code","");
					}
				}
			} else if (a.getType()=='Z') {
				// Sub-process call
				String sub=a.getData("Process","Name").getValue();
				if (sub==null || !g.accessProcess(sub)) {
					m.raiseError("NOT_GRANTED");
				} else {
					context.setStartDate(now,true);
					context.setStatus(ActivityFile.STATE_RUNNING);
					Processus psub=getProcessus(sub,g);
					instantiate(psub);
					psub.setGrant(g);
					String pid=psub.getPID();

					// The sub-process records the calling activity file, so that next() can find
					// the parent again when the sub-process ends.
					if (!a.getProcessus().isScreenFlow())
						g.update("update bpm_process_file set pcf_acf_id="+context.getAID()+" where row_id="+pid);

					psub.setParentContext(context);
					
					// Returning here skips postValidate, storeContext and next for the calling
					// activity. It is completed only when the sub-process reaches its END.
					return activate(psub);
				}
			} else { // Other automatic activities
				context.setStartDate(now,true);
				context.setStatus(ActivityFile.STATE_RUNNING);
			}
		}
		
		if (m.isOk()) {
			// A join is not marked done here. next() does that once all previous branches are done
			// or canceled.
			if (a.getType()!='J') {
				context.setStatus(ActivityFile.STATE_DONE);
				context.setEndDate(now);
			}

			// Post-validate hook
			try {
				a.getProcessus().postValidate(context);
			} catch(Exception e) { AppLog.error(getClass(),"validate","postValidate hook error",e,g); }
	
			storeContext(context);
			
			m=next(context,g);
		}
		
		return m;
	}

	/**
	 * Validate a user activity
	 * @param context AS context
	 * @param g Grant
	 * @param obj External object
	 * @return Message
	 * @throws Exception If an error occurs
	 */
	private Message validUserActivity(ActivityFile context, Grant g, ObjectDB obj) throws Exception
	{
		Message m=new Message(); // Default is OK
		Activity a=context.getActivity();
		char type=a.getType();
		
		if (type=='I' && a.isUserDialog()) { // Question

			DataFile ret=context.getDataFile("Question","Return",false);
			DataFile out=null;
			String resp_field=null;
			if (ret!=null)
				resp_field=ret.getValue(0);

			List<DataFile> output=context.getDataFiles("Data");
			for (int i=0;i<output.size();i++) { // controle des reponses
				DataFile df=output.get(i);
				ObjectField f=df.getData().getField();
				// validField runs before the name test, so every answered field is validated and
				// all errors are accumulated. The field named by Question.Return supplies the
				// return code.
				if (f!=null && validField(context,df,m) && resp_field!=null && f.getName().equals(resp_field)) {
					out=df;
				}
			}

			if (m.isOk()) {
				if (out!=null)
					context.setDataFile("Return","Code",out.getValue(0));

				// Validate hook
				m=a.getProcessus().validate(context);
			}
		} else if (type=='G') { // Roadmap
			m=a.getProcessus().validate(context);
		} else if (type=='X') { // Break point
			m=a.getProcessus().validate(context);
		} else if (type=='R') { // Counting
					
			// 1-OBJET
			Data data=context.getActivity().getData("Object","Name");
			if (data==null)
				throw new Exception("Missing activity data : Object.Name");
			String objName=data.getValue();
			if (obj==null)
				obj=g.getProcessObject(objName);

			// 2-SPEC.
			DataFile df=context.getDataFile("Search","Spec",false);
			if (df!=null) { // on affine la requete demandee
				String s1=obj.getSearchSpec(obj.getSearchSpec());
				String s2=df.getValue(0);
								
				// The activity's spec is ANDed with the object's current spec. For example, "a=1"
				// and "b=2" give "(a=1) and (b=2)". If one of them is empty, the other is used
				// alone.
				if (s1!=null && s1.length()>0 && s2!=null && s2.length()>0)
					obj.setSearchSpec("("+s1+") and ("+s2+")");
				else if (s2!=null && s2.length()>0)
					obj.setSearchSpec("("+s2+")");
				else if (s1!=null && s1.length()>0)
					obj.setSearchSpec("("+s1+")");
			}
			
			// 3-FILTRES
			for (int i=0;i<obj.getFields().size();i++) {
				ObjectField f=obj.getField(i);
				DataFile dff=context.getDataFile("Filter",f.getInput(),false);
				if (dff!=null) {
					int ftype=f.getType();
					// For date, datetime and time fields, the first value is the minimum and the
					// second the maximum. For other fields, the first value goes through
					// parseValue.
					if (ftype==ObjectField.TYPE_DATE || ftype==ObjectField.TYPE_DATETIME || ftype==ObjectField.TYPE_TIME) { // Date, datetime and time fields
						f.setFilter("%");
						f.setFilterDateMin(dff.getValue(0));
						f.setFilterDateMax(dff.getValue(1));
					} else {
						f.setFilter(parseValue(context,dff.getValue(0)));
					}					
				}
			}
			
			// 4-COMPTAGE
			long total=obj.getCount(0);						
			context.setDataFile("Return","Code",String.valueOf(total));
			m=a.getProcessus().validate(context);
		} else if (type=='N' || type=='U' || type=='D') {

			// 1 - CREATE THE OBJECT
			Data data=context.getActivity().getData("Object","Name");
			if (data==null)
				throw new Exception("Missing activity data : Object.Name");
			String objName=data.getValue();
			if (obj==null)
			{
				obj=g.getProcessObject(objName);

				// On recupere le row id (sp. creation d'instance BPMProcess)
				try {
					// If there is no Field.row_id DataFile, the exception is swallowed and a new
					// record is built instead of selecting an existing one.
					String row_id=context.getDataFile("Field","row_id",false).getValue(0);
					if (row_id!=null && !row_id.equals(ObjectField.DEFAULT_ROW_ID))
						obj.select(row_id);
				} catch(Exception ee) {}
				
				for (int i=0;i<obj.getFields().size();i++) {
					
					ObjectField f=obj.getField(i);
					DataFile dff=context.getDataFile("Field",f.getFullInput(),false);
					if (dff!=null) {
						// For type 14 fields, values are joined with ";". For example, ["A","B"]
						// gives "A;B".
						if(f.getType() == ObjectField.TYPE_ENUM_MULTI) { // Multiple values joined with ";"
							String v="";
							for (int j=0; j<dff.size(); j++) {
								v+=(j>0?";":"")+dff.getValue(j);
							}
							f.setValue(v);
						} else {
							f.setValue(dff.getValue(0));
						}
					}
				}
			}

			// 2-SAVE IT
			if (type!='D') {
				List<String> val=Message.getErrors(obj.validate());
				if (val!=null && !val.isEmpty()) {
					m.raiseErrors(val);
				} else {
					String err=obj.save();
					if (err!=null && err.length()>0 && Message.isError(err))
						m.raiseError(err);
				}
			} else {
				String err=obj.delete();
				if (err!=null && err.length()>0 && Message.isError(err))
					m.raiseError(err);
			}
			
			if (m.isOk()) {
				String row_id=obj.getRowId();
				context.setDataFile("Field","row_id",row_id);
				context.setDataFile("Return","Status","OK");

				// Validate hook
				m=a.getProcessus().validate(context);
			} else {
				context.setDataFile("Return","Status","NOK");
			}
		}  else if (type=='C' || type=='M') { // Choice or multiple choice
			DataFile rid=context.getDataFile("Field","row_id",true);

			// Par defaut la selection est obligatoire
			DataFile mandatory=context.getDataFile("Constraint","Mandatory",false);
			// Selection is mandatory unless Constraint.Mandatory is explicitly something other
			// than "true".
			if (mandatory==null || "true".equalsIgnoreCase(mandatory.getValue(0))) { // mandatory: no select is forbidden
				if (rid==null || rid.size()==0) {
					m.raiseError("NO_SELECTION");
				} else {
					String row_id=rid.getValue(0);
					if (row_id==null || row_id.length()==0)
						m.raiseError("NO_SELECTION");
				}
			}

			if (m.isOk()) {
				// Save selection
				if (rid!=null) {
					String[] row_id=rid.getValues();
					
					obj=g.getProcessObject(a.getData("Object","Name").getValue());
					obj.resetFilters();
					// The matrix has one row per field, without the row id at index 0, and one
					// column per selected record. For example, 2 selections on a 5-field object
					// give a 4x2 matrix. A column stays null if its record cannot be selected.
					String[][] val=new String[obj.getFields().size()-1][row_id.length];
					for (int j=0;j<row_id.length;j++)
						if (obj.select(row_id[j])) {
							for (int i=1;i<obj.getFields().size();i++)
								val[i-1][j]=obj.getField(i).getValue();
						}
		
					for (int i=1;i<obj.getFields().size();i++) // sans le rowid
						context.setDataFile("Field",obj.getField(i).getFullInput(),val[i-1]);
				}

				// Validate hook
				m=a.getProcessus().validate(context);
			}
		}
		
		return m;
	}

	/**
	 * Check field a specified in ActivityFile
	 * @param af ActivityFile
	 * @param df DataFile
	 * @param m Message to enrich
	 * @return <code>true</code> if the message has no errors
	 */
	private boolean validField(ActivityFile af, DataFile df, Message m)
	{
		ObjectField f=df.getData().getField();
		if (f!=null) {
			Processus p=af.getActivity().getProcessus();
			// Each value of a multi-valued DataFile is validated in turn through the same field,
			// which is left holding the last value.
			for (int i=0;i<df.size();i++) {
				f.setValue(df.getValue(i));
				List<String> err=Message.getErrors(f.validate(p));
				if (err!=null && !err.isEmpty()) m.raiseErrors(err);
			}
		}
		
		return m.isOk();
	}

	/**
	 * Lock specified activity
	 * @param a Activity to be locked
	 * @param aid Activity ID
	 * @return Activity context
	 * @throws Exception If an error occurs
	 */
	public Message lock(Activity a, String aid) throws Exception {
		Message m=new Message(); // Default is OK
		ActivityFile context=null;
		Processus p=a.getProcessus();
		Grant g=p.getGrant();
		
		if (!a.isUserDialog()) {
			m.raiseError("BPM_NOT_USER_DIALOG");
		} else if (!a.isWriteGranted(g)) {
			m.raiseError("BPM_WRITE_NOT_GRANTED");
		} else {
			context=getContext(a,aid);
			if (context==null)
				m.raiseError("BPM_ACTIVITY_NOT_FOUND");
		}

		if (m.isOk()) {
			// Pre-lock activity hook
			try {
				Message err=a.getProcessus().preLock(context);
				if (err!=null && !err.isOk()) return err;
			} catch(Exception e) { AppLog.error(getClass(),"lock","preLock hook error",e,g); }

			char status=context.getStatus();
			// Only waiting, done or canceled activities can be locked. Locking sets the status to
			// running and records the current user as owner.
			if (!a.isReversible() && (status==ActivityFile.STATE_DONE || status==ActivityFile.STATE_CANCELED)) { // NOT reversible
				m.raiseError("BPM_ACTIVITY_NOT_REVERSIBLE");
			} else if (status!=ActivityFile.STATE_WAITING && status!=ActivityFile.STATE_DONE && status!=ActivityFile.STATE_CANCELED) {
				m.raiseError("BPM_ACTIVITY_NOT_WAITING");
			} else {
				context.setStatus(ActivityFile.STATE_RUNNING);
				context.setOwnerId(g.getUserUniqueId());

				// The start date is reset only when the activity comes out of waiting, so the
				// waiting time is measured from that point.
				if (status==ActivityFile.STATE_WAITING) {
					// Mise a jour de la date de debut DONC calcul du temps d'attente.
					String now=Tool.getCurrentDateTime();
					context.setStartDate(now,true);
				}

				storeContext(context);
				m.put("Activity",context);
				
				// Post-lock activity hook
				try {
					a.getProcessus().postLock(context);
				} catch(Exception e) { AppLog.error(getClass(),"lock","postLock hook error",e,g); }
			}
		}
		
		return m;
	}

	/**
	 * Unlock specified activity
	 * @param a Activity to be unlocked
	 * @param aid Activity ID
	 * @return Activity context
	 * @throws Exception If an error occurs
	 */
	public Message unlock(Activity a, String aid) throws Exception
	{
		Message m=new Message(); // Default is OK
		ActivityFile context=null;
		Processus p=a.getProcessus();
		Grant g=p.getGrant();

		if (!a.isUserDialog()) {
			m.raiseError("BPM_NOT_USER_DIALOG");
		} else if (!a.isWriteGranted(g)) {
			m.raiseError("BPM_WRITE_NOT_GRANTED");
		} else {
			context=getContext(a,aid);
			if (context==null)
				m.raiseError("BPM_ACTIVITY_NOT_FOUND");
		}

		if (context!=null && m.isOk()) {
			// Pre-unlock activity hook
			try {
				Message err=a.getProcessus().preUnlock(context);
				if (err!=null && !err.isOk()) return err;
			} catch(Exception e) { AppLog.error(getClass(),"unlock","preUnlock hook error",e,g); }
	
			final char status=context.getStatus();
			// Only a running activity can be unlocked. It goes back to waiting with no owner.
			if (status==ActivityFile.STATE_RUNNING) {
				context.setStatus(ActivityFile.STATE_WAITING);
				context.setOwnerId(0);
				storeContext(context);
				m.put("Activity",context);
				
				// Post-unlock activity hook
				try {
					a.getProcessus().postUnlock(context);
				} catch(Exception e) { AppLog.error(getClass(),"unlock","postUnlock hook error",e,g); }
			} else {
				m.raiseError("BPM_ACTIVITY_NOT_LOCKED");
			}
		}
		
		return m;
	}

	/**
	 * Cancel specified activity
	 * @param a Activity to be canceled
	 * @param aid Activity ID
	 * @return Activity context
	 * @throws Exception If an error occurs
	 */
	public Message cancel(Activity a, String aid) throws Exception
	{
		Message m=new Message(); // Default is OK
		ActivityFile context=null;
		Processus p=a.getProcessus();
		Grant g=p.getGrant();

		if (!a.isUserDialog()) {
			m.raiseError("BPM_NOT_USER_DIALOG");
		} else if (!a.isCancelGranted(g)) {
			m.raiseError("BPM_CANCEL_NOT_GRANTED");
		} else {
			context=getContext(a,aid);
			if (context==null) m.raiseError("BPM_ACTIVITY_NOT_FOUND");
		}

		if (context!=null && m.isOk()) {
			// Pre-cancel activity hook
			try {
				Message err=a.getProcessus().preCancel(context);
				if (err!=null && !err.isOk()) return err;
			} catch(Exception e) { AppLog.error(getClass(),"cancel","preCancel hook error",e,g); }
	
			char status=context.getStatus(); 
			// Only a running activity can be canceled. The postCancel hook runs before the context
			// is stored, and routing then continues from the canceled activity.
			if (status==ActivityFile.STATE_RUNNING) {
				context.setStatus(ActivityFile.STATE_CANCELED);
				
				String now=Tool.getDatetimeFormat().format(new Date());
				context.setEndDate(now);
				
				// Post-cancel activity hook
				try {
					a.getProcessus().postCancel(context);
				} catch(Exception e) { AppLog.error(getClass(),"cancel","postCancel hook error",e,g); }
	
				storeContext(context);
				
				return next(context,g);
			}
			
			m.raiseError("BPM_ACTIVITY_NOT_LOCKED");
		}
		
		return m;
	}

	/**
	 * Forward end page
	 * @param context ActivityFile
	 * @param paramTag Parameter tag
	 * @return Forward URL
	 * @throws Exception If an error occurs
	 */
	private String getForward(ActivityFile context, String paramTag) throws Exception {
		if (Tool.isEmpty(paramTag)) paramTag="PARAM";

		List<String> f=getParam(context.getActivity(),null,"Forward","Page");
		if (Tool.isEmpty(f))
			return null;
		
		String forward=f.get(0);

		// Placeholders are numbered from 1 and substituted in order: [PARAM:1], then [PARAM:2],
		// and so on. The loop stops at the first missing number, and only the first occurrence of
		// each key is replaced. If a lookup fails, the placeholder becomes an empty string. For
		// example, "view?id=[PARAM:1]" with Forward.PARAM:1 = "[S1.Field.row_id]" gives "view?id="
		// followed by that step's row_id.
		int i=0;
		String prm=paramTag+":"+(i+1);
		String key="["+prm+"]";
		int idx1=forward.indexOf(key);
		int idx2=idx1+key.length();
		while (idx1>=0) {
			String content="";
			try {
				String road=getParam(context.getActivity(),null,"Forward",prm).get(0);
				content=getParam(context.getProcessus(),road).get(0);
			} catch(Exception e) {}
			forward=forward.substring(0,idx1)+content+forward.substring(idx2);
			i++;
			prm=paramTag+":"+(i+1);
			key="["+prm+"]";
			idx1=forward.indexOf(key);
			idx2=idx1+key.length();
		}

		// Pages starting with "ALL_" are placed under the JSP folder of the root, and "PUB_" pages
		// directly under the root. Any other page only has its "[root]" token replaced.
		if (forward.startsWith("ALL_"))
			forward=HTMLTool.getRoot()+"/jsp/"+forward;
		else if (forward.startsWith("PUB_"))
				forward=HTMLTool.getRoot()+"/"+forward;
			else
				// Il faut remplacer le context root par le root
				forward=forward.replace("[root]",HTMLTool.getRoot());
		
		return forward;
	}
	
	/**
	 * Move to next activity
	 * @param context Current activity context
	 * @param g Grant
	 * @return Message
	 * @throws Exception If an error occurs
	 */
	private Message next(ActivityFile context, Grant g) throws Exception
	{
		ActivityFile nextContext=null;
		Message m=new Message();
		
		Activity a=context.getActivity();
		Processus p=a.getProcessus();
		char type=a.getType();

		// ***** STOP CASE ****** 
		if (type=='E') {
			String now=Tool.getDatetimeFormat().format(new Date());
			context.setStatus(ActivityFile.STATE_DONE);
			context.setStartDate(now); // Important !!! (life cycle)
			context.setEndDate(now);
			storeContext(context);

			String forward=getForward(context,null);
			if (forward!=null) m.put("Forward",forward);
			
			p.terminate();

			nextContext=context;
			
			// Termination of a sub-process , report status to parent context
			ActivityFile parentcontext=p.getParentContext();
			
			// A multi-user sub-process has no parent context in memory. The parent activity is
			// found through pcf_acf_id, which validate writes when the CALL activity starts the
			// sub-process.
			if (parentcontext==null && p.isMultiUsers()) {
				String aid=g.simpleQuery("select pcf_acf_id from bpm_process_file where row_id="+p.getPID());
	
				if (!Tool.isEmpty(aid)) {
					ObjectDB oaf=Grant.getAdmin(g).getProcessObject("BPMActivityFile");
		
					synchronized(oaf) {	
						oaf.resetFilters();
						if (oaf.select(aid)) {
							String name=oaf.getFieldValue("pcs_name");
							Processus parentProcess=getProcessus(name,g);
							String step=oaf.getFieldValue("acy_step");
							Activity parentActivity=parentProcess.getActivity(step);
							parentcontext=getContext(parentActivity,aid);
						}
					}
				}
			}
	
			// Finishing a sub-process completes the parent CALL activity and continues the parent
			// process from it. This is a recursive call to next.
			if (parentcontext!=null) {
				parentcontext.setStatus(ActivityFile.STATE_DONE);
				parentcontext.setEndDate(now);
				Processus parentProcess=parentcontext.getActivity().getProcessus();
				parentProcess.postValidate(parentcontext);
				storeContext(parentcontext);
				return next(parentcontext,g);
			}
		} else if (type=='P' && p.isMultiUsers()) { // Split
			// Split: each outgoing transition is matched to its already planned activity file.
			// User dialogs are put in waiting, automatic ones are validated at once, and the first
			// writable result becomes the returned context.
			ObjectDB oaf=Grant.getAdmin(g).getProcessObject("BPMActivityFile");
			synchronized(oaf) {
				oaf.resetFilters();
				oaf.setFieldFilter("acf_pcf_id",context.getPID());
				oaf.setFieldFilter("acf_status",Character.toString(ActivityFile.STATE_PLANNED));
				ObjectField step=oaf.getField("acy_step");
	
				List<Transition> split=p.getNext(a.getStep());
				for (int i=0;i<split.size();i++) {
					Transition t=split.get(i);
					Activity next=t.toActivity();
					step.setFilter(next.getStep());
					List<String[]> v=oaf.search(false);
					if (!v.isEmpty()) {
						String aid=v.get(0)[0];
						
						ActivityFile current=null;
						
						// Transition callback hook
						t.callback(context,g);
	
						if (next.isUserDialog() && next.getType()!='E') {
							current=getContext(next,aid);
							current.setStatus(ActivityFile.STATE_WAITING);
							storeContext(current);
						} else { // Automatic
							ActivityFile af=getContext(next,aid);
							Message r=validate(af,null);
							current=(ActivityFile)r.get("Activity");
						}
						
						if (nextContext==null && current!=null && current.getActivity().isWriteGranted(g))
							nextContext=current;
					}
				}
			}
		} else if (type=='J' && p.isMultiUsers()) {
			// Test if there is at least one done or canceled status for each previous activity

			boolean ok=true;
			
			ObjectDB oaf=Grant.getAdmin(g).getProcessObject("BPMActivityFile");
			synchronized(oaf) {
				oaf.resetFilters();
				oaf.setFieldFilter("acf_pcf_id",context.getPID());
				oaf.setSearchSpec("acf_status in ('D','C')");
				List<Activity> join=a.getProcessus().getPrevious(a.getStep());
				for (int i=0;ok && i<join.size();i++) {
					Activity prev=join.get(i);
					oaf.setFieldFilter("acy_step",prev.getStep());
					List<String[]> v=oaf.search(false);
					if (v.isEmpty()) ok=false;
				}
				// The shared object's search spec is reset so later searches on it are not limited
				// to done or canceled files.
				oaf.setSearchSpec("1=1");
			}

			if (!ok) {
				m.raiseError("BPM_NOT_ALL_DONE");
			} else {
				String now=Tool.getDatetimeFormat().format(new Date());
				context.setStatus(ActivityFile.STATE_DONE);
				context.setEndDate(now);
				storeContext(context);
	
				List<Transition> vnext=a.getProcessus().getNext(a.getStep());
				if (!vnext.isEmpty()) {
					Transition t=vnext.get(0);
					Activity next=t.toActivity();
					List<String[]> v;
					synchronized(oaf) {
						oaf.resetFilters();
						oaf.setFieldFilter("acf_pcf_id",context.getPID());
						oaf.setFieldFilter("acf_status",Character.toString(ActivityFile.STATE_PLANNED));
						oaf.setFieldFilter("acy_step",next.getStep());
						v=oaf.search(false);
					}
					if (!v.isEmpty()) {
						String aid=v.get(0)[0];
						
						t.callback(context,g);
		
						if (next.isUserDialog() && next.getType()!='E') {
							nextContext=getContext(next,aid);
							nextContext.setStatus(ActivityFile.STATE_WAITING);
							storeContext(nextContext);
						} else { // Automatic
							ActivityFile af=getContext(next,aid);
							nextContext=(ActivityFile)validate(af,null).get("Activity");
						}
					}
				}
			}
		} else {
			Transition t=null;
	
			// Get the next from validate or next
			DataFile button=context.getDataFile("Next","Button",false);
			DataFile nstep=context.getDataFile("Next","Step",false);
			DataFile code=context.getDataFile("Return","Code",false);
			
			// Calcul du next avec code retour eventuel (sinon code=null => on se fiera aux routes definies dans les activites).
			t=p.getNext(a.getStep(),code==null?null:parseValue(context,code.getValue(0)),button==null?null:button.getValue(0),nstep==null?null:nstep.getValue(0));

			if (t==null) {
				m.raiseError("BPM_NO_ROUTE_FOUND");
			} else {
				Activity next=t.toActivity();
				
				// Callback hook
				t.callback(context,g);
	
				// Delete next tasks
				if (p.isMultiUsers() && a.getReversible()=='E') { // Reset
					eraseNext(context.getActivity(),context.getPID(),g);
				}
	
				String aid=null;
				if (p.isMultiUsers()) {
					// Creation de l'activite suivante (s'il n'y en a pas)
					long now=new Date().getTime();
					plan(a.getProcessus(),next,now,g);
					
					// Recherche de l'activite a lock
					ObjectDB oaf=Grant.getAdmin(g).getProcessObject("BPMActivityFile");
					synchronized(oaf) {
						oaf.resetFilters();
						oaf.setFieldFilter("acf_pcf_id",context.getPID());
						oaf.setFieldFilter("acy_step",next.getStep());
						oaf.setFieldFilter("acf_status",Character.toString(ActivityFile.STATE_PLANNED));
						List<String[]> v=oaf.search(false);
						if (v.isEmpty()) {
							m.raiseError("BPM_NO_NEXT_PLANNED");
						} else {
							aid=v.get(0)[0];
						}
					}
				}

				// Lock : sauf pour END|CALL
				if (next.isUserDialog() && (next.getType()!='E' && next.getType()!='Z')) {
					nextContext=getContext(next,aid);
					nextContext.setStatus(ActivityFile.STATE_WAITING);
					storeContext(nextContext);
					if (p.getProcessRoad()!=null) p.getProcessRoad().push(nextContext);
				} else {
					if (next.isUserDialog())
						lock(next,aid); // Suppose planning

					ActivityFile af=getContext(next,aid);
					m=validate(af,null); // Here is the recursion (nextContext becomes the current one)
					nextContext=(ActivityFile)m.get("Activity");
					
					if (next.getType()=='Z' && p.getProcessRoad()!=null) { // sauf END
						p.getProcessRoad().push(nextContext);
					}
				}
			}
		}
		
		if (m.isOk() && nextContext!=null) {
			// Detecter le fins de flux de type LockN ou JoinN
			Activity next=nextContext.getActivity();
			if (!next.isUserDialog() || next.isWriteGranted(g) || next.getType()=='E')
				m.put("Activity",nextContext);
		}

		return m;
	}

	/**
	 * Delete next tasks
	 * @param a Activity from which next tasks are deleted
	 * @param pid Process ID
	 * @param g Grant
	 */
	private void eraseNext(Activity a, String pid, Grant g) {
		eraseNext(a,pid,g,new ArrayList<String>());
	}

	/**
	 * Delete next tasks, visiting each step once
	 * @param a Activity from which next tasks are deleted
	 * @param pid Process ID
	 * @param g Grant
	 * @param done Steps already visited
	 */
	private void eraseNext(Activity a, String pid, Grant g, List<String> done) {
		if (a.getProcessus().isMultiUsers() && !done.contains(a.getStep())) {
			done.add(a.getStep());
			ObjectDB oaf=Grant.getAdmin(g).getProcessObject("BPMActivityFile");
			synchronized(oaf) {	
				oaf.resetFilters();
				oaf.setFieldFilter("acf_pcf_id",pid);
				ObjectField step=oaf.getField("acy_step");

				List<Transition> vnext=a.getProcessus().getNext(a.getStep());
				for (int i=0;i<vnext.size();i++) {
					Activity next=vnext.get(i).toActivity();
					step.setFilter(next.getStep());
					List<String[]> v=oaf.search(false);
					for (int j=0;j<v.size();j++) {
						String aid=v.get(j)[0];
						if (oaf.select(aid)) oaf.delete();
					}
					// Deletion follows every transition recursively, so all downstream steps of
					// every branch are cleared.
					eraseNext(next,pid,g,done); // recurse
				}
			}
		}
	}
	
	/**
	 * Get current context of an activity
	 * @param a Activity
	 * @param aid ID of the activity file
	 * @return The current activity file or <code>null</code> if not found
	 * @throws Exception If an error occurs
	 */
	public ActivityFile getContext(Activity a, String aid) throws Exception
	{
		if (a==null) return null;

		ActivityFile context=null;
		Processus p=a.getProcessus();
		Grant g=p.getGrant();

		if (p.isMultiUsers()) {
			// Recuperation du contexte persistant
			if (Tool.isEmpty(aid) || "null".equals(aid)) // aid may be the "null" string
				aid=g.simpleQuery("select row_id from bpm_activity_file where acf_pcf_id="+p.getPID()+" and acf_activity_id="+a.getId()+" order by acf_serial");

			ObjectDB oaf=Grant.getAdmin(g).getProcessObject("BPMActivityFile");
			// The admin BPMActivityFile object is shared. Its filters and selected record are
			// instance state, so every use resets filters and holds its monitor for the whole
			// sequence.
			synchronized(oaf) {	
				oaf.resetFilters();
				
				if (oaf.select(aid)) {
					context=new ActivityFile(a,aid);
					context.setPID(oaf.getFieldValue("acf_pcf_id"));
					context.setStatus(oaf.getFieldValue("acf_status").charAt(0));
					context.setPlanDate(oaf.getFieldValue("acf_plan_dt"));
					context.setStartDate(oaf.getFieldValue("acf_start_dt"));
					context.setDeadline(oaf.getFieldValue("acf_deadline_dt"));
					context.setEndDate(oaf.getFieldValue("acf_end_dt"));
					context.setOwnerId(oaf.getFieldValue("acf_owner_id"));
					String wt=oaf.getFieldValue("acf_waiting");
					context.setWaitingTime(Tool.isEmpty(wt)?null:Long.valueOf(Tool.parseLong(wt,0L)));
					String data=oaf.getFieldValue("acf_data");
					if (!Tool.isEmpty(data)) {
						JSONObject o=new JSONObject(data);
						Iterator<String> keys=o.keys();
		
						while (keys!=null && keys.hasNext()) {
							String d=keys.next();
							// Keys are "Group.Name" and are split at the first dot, so a name may
							// itself contain dots. Keys without a dot are skipped. This mirrors
							// the JSON written by storeContext.
							int idx=d.indexOf('.');
							if (idx<0) continue;
							String group=d.substring(0, idx);
							String name=d.substring(idx+1);
							JSONArray values=o.getJSONArray(d);

							for(int i=0; values!=null && i<values.length(); i++) {
								String value=values.getString(i);							
								context.addDataFile(group, name, value);
							}
						}
					}
				}
			}
		} else {
			context=getScreenFlowMemoryContext(a,g);
		}

		return context;
	}

	/**
	 * Recup du contexte de l'activite precedente
	 * @param context Current activity context
	 * @return ActivityFile
	 * @throws Exception If an error occurs
	 */
	public ActivityFile getPreviousContext(ActivityFile context) throws Exception
	{
		ActivityFile prev=null;
		Activity act=context.getActivity();
		Processus p=act.getProcessus();
		Grant g=p.getGrant();
		List<Activity> v=p.getPrevious(act.getStep());

		for (int i=0;v!=null && i<v.size();i++) {
			Activity a=v.get(i);
			ActivityFile af=null;

			if (p.isMultiUsers()) {
				ObjectDB oaf=Grant.getAdmin(g).getProcessObject("BPMActivityFile");
				synchronized(oaf) {	
					oaf.resetFilters();
					oaf.setFieldFilter("acf_pcf_id",context.getPID());
					oaf.setFieldFilter("acy_step",a.getStep());
					oaf.setFieldFilter("acf_status",Character.toString(ActivityFile.STATE_DONE));
					
					List<String[]> w=oaf.search(false);
					if (!w.isEmpty()) {
						String aid=w.get(0)[0];
						af=getContext(a,aid);
					}
				}
			} else {
				af=getScreenFlowMemoryContext(a,g);
			}

			// Among the previous steps, the context with the latest end date wins. In multi-user
			// mode only done files are considered.
			if (af!=null && af.getEndDate()!=null && (prev==null || (prev.getEndDate()!=null && Tool.compareDate(prev.getEndDate(),af.getEndDate())<0))) {
				prev=af;
			}
		}
		
		return prev;
	}

	/**
	 * Gets parameter(s) defined in the group specified
	 * @param a Activity
	 * @param index Index if the activity is reiterated ("first", "last" or "all")
	 * @param group Data group
	 * @param name Data name
	 * @return the list of corresponding Data values	
	 * @throws Exception If an error occurs
	 */
	public List<String> getParam(Activity a, String index, String group, String name) throws Exception
	{
		List<String> r=new ArrayList<String>();

		Processus p=a.getProcessus();
		Grant g=p.getGrant();

		if (p.isMultiUsers()) {
			if (index==null)
				index="first";
			else 
				index=index.toLowerCase();

			ObjectDB oaf=Grant.getAdmin(g).getProcessObject("BPMActivityFile");
			synchronized(oaf) {	
				oaf.resetFiltersOrdersAndCalcDefaults();

				oaf.setFieldFilter("acf_pcf_id",p.getPID());
				oaf.setFieldFilter("acf_activity_id.acy_step",a.getStep());
				// Ordering is by serial, descending for "last", so the first row is always the
				// wanted one. Only "all" takes every row, and an empty result yields an empty
				// list.
				oaf.setFieldOrder("acf_serial",("last".equals(index))?-1:1);
				List<String[]> v=oaf.search();
				
				int max=v.isEmpty()?0:("all".equals(index))?v.size():1;
				for (int i=0; i<max; i++) {				
					String aid=v.get(i)[0];
					ActivityFile af=p.getContext(a,aid);

					if (af!=null) {
						DataFile df=af.getDataFile(group,name,false);
						if (df!=null) {
							// Multi-valued data
							String[] values=df.getValues();
							for (int j=0; values!=null && j<values.length; j++) {
								r.add(values[j]);
							}
						}
					}
				}
			}
		} else {
			ActivityFile context=getScreenFlowMemoryContext(a,g);
			DataFile df=context.getDataFile(group,name,true);
	
			for(int i=0; df!=null && i<df.size(); i++) {
				r.add(df.getValue(i));
			}
		}

		return r;
	}
	
	/**
	 * Get ProcessRoad parameters
	 * @param p Processus
	 * @param road Process road
	 * @return List of parameters
	 * @throws Exception If an error occurs
	 */ 
	public List<String> getParam(Processus p, String road) throws Exception
	{
		if (road==null || road.length()==0) return null;

		// The surrounding brackets are stripped by position, so a road starting with "[" is
		// expected to end with "]".
		if (road.startsWith("[")) road=road.substring(1,road.length()-1);

		// The road has the form STEP.index.Group.Name or STEP.Group.Name. A dot cannot appear
		// inside a name, so it is written "__". For example, "[A1.last.Field.obj__fld]" gives step
		// A1, index last, group Field and name obj.fld.
		String par[]=road.split("[.]");

		String step=null;
		String index=null;
		String group=null;
		String name=null;

		if (par.length==4) { // last cas ActivityFile
			step=par[0]; 
			index=par[1]; 
			group=par[2]; 
			name=par[3].replace("__",".");			
		} else if (par.length==3) { // middle cas Activity
			step=par[0]; 
			group=par[1];
			name=par[2].replace("__",".");			
		}

		Activity a=p.getActivity(step);

		return getParam(a,index,group,name);
	}

	/**
	 * Parse a data value, replacing "[...]" data with its value(s)
	 * @param context Activity context
	 * @param val Value to analyze
	 * @return Resulting value
	 * @throws Exception If an error occurs
	 */ 
	public String parseValue(ActivityFile context, String val) throws Exception
	{
		String content="";
		
		if (val==null) return content;
		
		Processus p=context.getProcessus();
		Grant g=p.getGrant();

		if ("[userid]".equalsIgnoreCase(val)) {
			content=g.getUserUniqueId();
		} else if ("[login]".equalsIgnoreCase(val)) {
			content=g.getLogin();
		} else if ("[lang]".equalsIgnoreCase(val)) {
			content=g.getLang();
		} else if ("[now]".equalsIgnoreCase(val)) {
			content=Tool.getCurrentDate();
		} else if (val.toLowerCase().startsWith("[text:")) {
			// "[text:CODE]" reads the TEXT list entry with that code. Quotes are doubled before
			// being put into the query. For example, "[text:HELLO]" gives code HELLO.
			String code=val.split(":")[1].replaceFirst("]","");
			content=simpleQuery(null,null,"select lov_value from m_lov where lov_name='TEXT' and lov_code='"+code.replace("'","''")+"'");
		} else if (val.startsWith("[")) {
			// Any other bracketed value is a road reference. Multiple values are joined with
			// single spaces, so ["a","b"] gives "a b".
			List<String> v=getParam(p,val);
			for (int j=0; v!=null && j<v.size(); j++) {
				content+=v.get(j);
				if (j<v.size()-1) content+=" ";
			}
		} else {
			content=val;
		}

		return content;
	}
	
	/**
	 * Stores ActivityFile context
	 * @param context Context
	 * @throws Exception If an error occurs
	 */
	public void storeContext(ActivityFile context) throws Exception
	{
		Activity a=context.getActivity();
		Processus p=a.getProcessus();
		Grant g=p.getGrant();

		if (p.isMultiUsers()) {
			ObjectDB oaf=Grant.getAdmin(g).getProcessObject("BPMActivityFile");
			synchronized(oaf) {
				oaf.resetFilters();
	
				if (oaf.select(context.getAID())) {
					oaf.setFieldValue("acf_status",context.getStatus());
					oaf.setFieldValue("acf_start_dt",context.getStartDate());
					oaf.setFieldValue("acf_end_dt",context.getEndDate());
		
					Long wt=context.getWaitingTime();
					oaf.setFieldValue("acf_waiting",wt!=null?String.valueOf(wt):"");
		
					oaf.setFieldValue("acf_owner_id",context.getOwnerId());

					StringBuilder json=new StringBuilder();

					json.append("{");
					boolean first=true;
					
					// DataFiles with no values are left out of the JSON, so they are absent when
					// getContext reads the context back.
					List<DataFile> vdf=context.getDataFiles();
					for (int i=0; vdf!=null && i<vdf.size(); i++) {
						DataFile df=vdf.get(i);
						String[] values=df.getValues();
						if (!Tool.isEmpty(values)) {
							if (!first) json.append(",");
							json.append(JSONTool.jsonStringDeclaration(df.getGroup()+"."+df.getName(),values));
							first=false;
						}
					}
					
					json.append("}");
					
					oaf.setFieldValue("acf_data",json.toString());
					
					oaf.save();
		
					// The process file keeps a copy of the main object label. Quotes are doubled
					// because the value is concatenated into SQL.
					String object=p.getMainObject(context);
					if (!Tool.isEmpty(object))
						g.update("update bpm_process_file set pcf_object='"+object.replace("'","''")+"' where row_id="+p.getPID());
				}
			}
		} else {
			setScreenFlowMemoryContext(context,g);
		}
	}
	
	/**
	 * Rebuilds the road of the multi-user process from its activity files
	 * @param p Process
	 * @param last if <code>null</code> Road Map until END else until the specified context (last activity)
	 * @param full if <code>true</code> all activities are pushed, else only user dialog activities
	 * @return Process road
	 */
	public ProcessRoad history(Processus p, ActivityFile last, boolean full)
	{
		if (!p.isMultiUsers()) return null;

		p.initProcessRoad();

		Grant g=p.getGrant();
		ObjectDB oaf=Grant.getAdmin(g).getProcessObject("BPMActivityFile");
		synchronized(oaf) {	
			oaf.resetFilters();
			oaf.resetOrders();
			
			oaf.setFieldFilter("acf_pcf_id",p.getPID());
			// The road is rebuilt in start-date order. It stops after the file matching both the
			// step and the id of last, or runs to the end when last is null.
			oaf.setFieldOrder("acf_start_dt",1);
			List<String[]> v=oaf.search();
			for (String[] s : v) {
				oaf.setValues(s);

				String step=oaf.getFieldValue("acf_activity_id.acy_step");
		
				Activity a=p.getActivity(step);
				ActivityFile af=p.getContext(a,oaf.getRowId());
	
				if (full || a.isUserDialog())
					p.getProcessRoad().push(af);
	
				if (last!=null && a.getStep().equals(last.getActivity().getStep()) && af.getAID().equals(last.getAID()))
					break;
			}
		}
		
		return p.getProcessRoad();
	}
}
