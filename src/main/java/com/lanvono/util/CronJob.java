package com.lanvono.util;

import com.lanvono.util.exceptions.ImportException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Worker thread class to execute a job action asynchronously
 */
public class CronJob extends Thread
{
	// -- tasks status values

	/** Initial (created) status value */
	public static final String JOB_STATUS_INITIAL = "I";
	/** Running status value */
	public static final String JOB_STATUS_RUNNING = "R";
	/** Terminated status value */
	public static final String JOB_STATUS_TERMINATED = "T";
	/** Exception status value */
	public static final String JOB_STATUS_EXCEPTION = "E";
	/** Interrupt status value */
	public static final String JOB_STATUS_INTERRUPT = "Z";
	/** Stopped status value */
	public static final String JOB_STATUS_STOPPED = "S";
	/** Pause status value */
	public static final String JOB_STATUS_PAUSE = "P";
	/** Waked up status value */
	public static final String JOB_STATUS_RESUME = "M";
	/** Sleep status value */
	public static final String JOB_STATUS_SLEEP = "L";

	private String m_jobName=null;
	private String m_runAs=null;
	private String m_jobId=null;
	private String m_jobUid=null;
	private String m_cronId=null;
	private int m_logDepth=0;
	private ObjectDB m_object=null;
	private Action m_action=null;
	private Map<String,String> m_params = null;
	private Grant m_grant=null;

	/*
	 * Creation standalone
	 * @param def cron definition
	 */
	public CronJob(CronDefinition def){
		m_jobName = def.getName();
		m_runAs = def.getRunAs();
		m_cronId = def.getId();
		m_logDepth = def.getLogDepth();
		try{
			// The login falls back to the system login when no run-as user is set, and the cache
			// key pairs it with the job session, so one cached Grant serves each (login, job name)
			// pair. Example: no run-as and job "Purge" give the key "<systemLogin>:job_Purge".
			String sessionId = "job_"+m_jobName;
			String login = Tool.isEmpty(m_runAs) ? Globals.getSystemLogin() : m_runAs;
			String key = login+":"+sessionId;
			m_grant = getGrant(key, login, sessionId);
		}catch(Exception e){
			// A failure leaves m_grant null, so initJobStandalone logs a "not granted" error and
			// run() later does nothing.
			AppLog.error(getClass(), "CronJob", e.getMessage(), e, null);
		}
		String app = Globals.getApplicationName();
		setName("LanvonoCronJob-"+def.getObject()+"-"+def.getAction()+(Tool.isEmpty(app)?"":("-"+app)));
		initJobStandalone(def.getObject(), def.getAction());
	}

	private static Map<String,Grant> m_grantCache = new HashMap<String,Grant>();

	/**
	 * Clear cache
	 */
	public static void clearCache(){ m_grantCache.clear(); }

	/**
	 * Reuses the cached Grant for this key and initializes it only when it is not loaded yet; the
	 * cache entry is put again after each init.
	 */
	private Grant getGrant(String key, String login, String sessionId){
		Grant g = m_grantCache.get(key);
		if (g==null) g=new Grant();
		if(!g.isLoaded()){
			g.init(login, sessionId, 7, false, null, Globals.getInterfaceType(), null, null);
			m_grantCache.put(key, g);
		}
		return g;
	}
	
	/**
	 * Initializes object and action (standalone)
	 */
	private void initJobStandalone(String obj, String act){
		try{
			if(m_grant==null) throw new Exception("Job user not granted for action "+act+" on object "+obj);
			if(!m_grant.accessAction(obj, act)) throw new Exception("Job user "+m_grant.getLogin()+" not granted for action "+act+" on object "+obj);

			// Capture the current values, list and filters before m_object is replaced by the job
			// object, so they carry over. When m_object is null (definition constructor) nothing
			// is copied.
			String[] values = m_object==null ? null : m_object.getValues();
			List<String[]> list = m_object==null ? null : m_object.getCurrentList();
			ObjectFieldSearch[] filters = m_object==null ? null : m_object.getFilters();
			m_object = m_grant.getJobObject(obj);
			m_action = m_object.getAction(act);
			if(values!=null) m_object.setValues(values);
			if(list!=null) m_object.setCurrentList(list);
			if(filters!=null) m_object.setFilters(filters);
			// Asynchronous depth log > 0
			createAsyncJob();
		}catch(Exception e){
			// Errors are logged, not rethrown, so m_object or m_action may stay null and run()
			// then returns at once.
			AppLog.log("ECORECM001", getClass(), "initJobStandalone", new String[] {obj, act}, e);
		}
	}

	/**
	 * Creation
	 * @param object object
	 * @param action action
	 * @param grant grant
	 */
	public CronJob(ObjectDB object, Action action, Grant grant){
		this(object, action, grant, null);
	}
	
	/**
	 * Creation with parameters
	 * @param object object
	 * @param action action
	 * @param grant grant
	 * @param params action parameters
	 */
	public CronJob(ObjectDB object, Action action, Grant grant, Map<String,String> params){
		m_jobName = object.getName()+"-"+action.getName();
		m_runAs = grant.getLogin();
		m_logDepth = action.getAsyncDepth();
		m_object = object;
		m_grant = grant;
		m_action = action;
		m_params = params;
		setName("LanvonoJob-"+m_jobName+"-"+Globals.getApplicationName());
		// Async type 2 rebuilds its own job object under the grant. Any other type reuses the
		// given object.
		if(action.getAsync()==2){ // Asynchronous stand alone
			initJobStandalone(object.getName(), action.getName());
		}else{ // ObjectThread
			// Async type 0 runs the action at once in the calling thread during construction.
			// Other types wait for start().
			try{
				// Asynchronous depth log > 0
				createAsyncJob();
				// Asynchronous type = no thread -> direct run
				if(action.getAsync()==0) run();
			}catch(Exception e){
				AppLog.log("ECORECM001", getClass(), "CronJob", new String[] {object.getName(), action.getName()}, e);
			}
		}
	}

	// Creates asynchronous job
	private void createAsyncJob(){
		// Asynchronous depth log = 0
		if(m_logDepth==0) return;

		// Log job
		boolean[] access = m_grant.changeAccess("AsyncJob", true, true, true, true);
		ObjectDB job = m_grant.getCronObject("AsyncJob");
		// Purge and create both go through one shared AsyncJob instance, so its values must not be
		// changed by another job in between.
		synchronized(job){ // to guaranty mutual exclusion
			// m_logDepth sets the purge. Between 1 and MAX_VALUE-1 it keeps that many rows,
			// counting the new one. Below 0 it counts days to keep. MAX_VALUE purges nothing. 0
			// already returned above.
			try{
				// Limited log depth (number of jobs)
				if (!(m_logDepth==Integer.MAX_VALUE||m_logDepth<1)){
					// Purge max depth log
					List<String[]> rows = ! Tool.isEmpty(m_cronId) ?
						m_grant.query("select row_id from m_async_job where job_crontab_id="+m_cronId+" order by row_id desc") : 
						m_grant.query("select row_id from m_async_job where job_crontab_id is null and job_action='"+m_action.getName()+"' order by row_id desc");

					// Rows are newest first, so indexes from depth-1 upward are deleted. Example:
					// depth 3 with 5 rows deletes indexes 2..4, keeping 2 old rows plus the row
					// created next.
					for (int i=m_logDepth-1;i<rows.size();i++){
						deleteJob(rows.get(i)[0]);
					}
				}else if(!(m_logDepth==Integer.MAX_VALUE||m_logDepth>=1)){
					// Purge jobs older than the given number of days
					String dt = Tool.shiftDays(Tool.getCurrentDate(), m_logDepth) + " 00:00:00";
					// The cutoff is midnight of the day shifted by the negative depth, and it is
					// bound as a query parameter. Example: -7 drops jobs started before midnight 7
					// days back.
					ArrayList<ObjectField> queryParams = new ArrayList<ObjectField>();
					queryParams.add(new ObjectField(5, dt));
					List<String[]> rows = ! Tool.isEmpty(m_cronId) ?
							m_grant.query("select row_id from m_async_job where job_crontab_id="+m_cronId+" and job_start_dt<?",queryParams):
							m_grant.query("select row_id from m_async_job where job_crontab_id is null and job_action='"+m_action.getName()+"' and job_start_dt<?",queryParams);

					for (int i=0;i<rows.size();i++){
						deleteJob(rows.get(i)[0]);
					}
				}

				// Create job
				String objectId = m_object.getRowId();
				// Example: "Order:12" for a selected row, otherwise the instance name.
				String metaObj = Tool.isEmpty(objectId) ? m_object.getInstanceName() : m_object.getName()+":"+objectId;
				// Resetting to the default row ID makes create() insert a new row instead of
				// updating the last one.
				job.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				job.setFieldValue("job_uid", getJobUid());
				job.setFieldValue("job_status", JOB_STATUS_INITIAL);
				job.setFieldValue("job_start_dt", Tool.getCurrentDateTime());
				job.setFieldValue("job_end_dt", "");
				job.setFieldValue("job_action", m_action.getName());
				job.setFieldValue("job_object_inst", metaObj);
				job.setFieldValue("job_crontab_id", m_cronId);

				String err = job.create();
				// An empty result or a non-error message, such as a warning, counts as success. On
				// failure m_jobId stays null and later status updates do nothing.
				if(err==null || err.length()==0 || !Message.isError(err)){
					m_jobId = job.getRowId();
				}else{
					AppLog.error(getClass(), "createAsyncJob","AsyncJob create error: "+err, null, m_grant);
				}
			}finally{
				// Restores the access flags saved above, even when purge or create throws.
				m_grant.changeAccess("AsyncJob", access);
			}
		}
	}

	/**
	 * Log lines referencing the job are deleted before the job row itself.
	 */
	private void deleteJob(String id){
		if (Tool.isEmpty(id)) return;

		// Delete all the log lines connected
		m_grant.update("delete from m_log where log_job_id="+id);
		// Delete the job
		m_grant.update("delete from m_async_job where row_id="+id);
	}

	/**
	 * Job ID getter
	 * @return the job ID (ID of the AsyncJob object row)
	 */
	public String getJobId(){
		return m_jobId;
	}

	/**
	 * Job UID getter
	 * @return the job UID
	 */
	public String getJobUid(){
		// Generated once and then reused. Format: thread id, creation time in milliseconds,
		// instance hash code.
		if (m_jobUid==null) m_jobUid = getId()+"-"+(new Date()).getTime()+"-"+hashCode();
		return m_jobUid;
	}

	//--- Job status ---------------------------------------------------------

	/**
	 * Updates the status of the job associated with a job row ID
	 * @param g grant
	 * @param id job row ID
	 * @param status new status
	 * @return the update date time, or null if no job was updated
	 */
	public static String updateStatus(Grant g, String id, String status){
		// Without a job row ID nothing is touched and null is returned.
		if(id==null || id.length()==0) return null;
	
		String dt = null;
		boolean[] access = g.changeAccess("AsyncJob", true, true, true, true);
		ObjectDB job = g.getCronObject("AsyncJob");
		synchronized(job){ // to guaranty mutual exclusion
			try{
				// An unknown ID leaves dt null, so the caller gets null.
				if(job.select(id)){
					dt = Tool.getCurrentDateTime();
					job.setFieldValue("job_status", status);
					// R rewrites the start date, T and S set the end date, and other statuses
					// change only job_status.
					if(JOB_STATUS_RUNNING.equals(status)){
						job.setFieldValue("job_start_dt", dt);
					}else if(JOB_STATUS_TERMINATED.equals(status) || JOB_STATUS_STOPPED.equals(status)){
						job.setFieldValue("job_end_dt", dt);
					}
					String err = job.update();
					if(err!=null && err.length()>0 && Message.isError(err)){
						AppLog.error(CronJob.class, "updateStatus","AsyncJob update error: "+err, null, g);
					}
				}
			}finally{
				g.changeAccess("AsyncJob", access);
			}
		}
		return dt;
	}

	//--- Thread run ---------------------------------------------------------

	/**
	 * Run implementation
	 */
	public void run(){
		// Initialization failed, so there is nothing to run.
		if(m_action==null || m_object==null) return;

		// Save action status
		int oldSync = m_action.getAsync();
		// Only one job at a time runs on a given object instance.
		synchronized(m_object){ // to guaranty mutual exclusion
			try{
				// Lets getStatus, setStatus and checkForInterruptAndStop find this job's row from
				// inside the action. It is removed in finally.
				m_object.setParameter("CRONJOB_ID", getJobId());
				updateStatus(m_grant, m_jobId, JOB_STATUS_RUNNING);
				AppLog.log("ICORECM004", getClass(), "run", new String[] {m_jobName, Tool.getCurrentDateTime() });
				
				// Evaluate the action expression, then invoke the action method
				StringBuilder res=new StringBuilder();
				String expr = m_action.getExpression();
				if(!Tool.isEmpty(expr)){
					Object r = m_object.evalExpression(expr, 20);
					if(r!=null){
						if(r instanceof String) res.append((String)r);
						else res.append(r.toString());
					}
				}
				if(!Tool.isEmpty(m_action.getMethod())){
					// Invoke the action synchronously (async type restored afterwards)
					m_action.setAsync(0);
					Object r = m_object.invokeAction(m_action, m_params);
					if(r!=null){
						if(r instanceof String) res.append((String)r);
						else res.append(r.toString());
					}
				}
				
				AppLog.log("ICORECM005", getClass(), "run", new String[] { m_jobName, res.toString() });
				updateStatus(m_grant, m_jobId, JOB_STATUS_TERMINATED);
			}catch(Exception e){
				if(e instanceof ImportException){
					Message m =((ImportException)e).getFullMessage();
					List<String> xsd_id = m.getErrors();
					for (int i=0;xsd_id!=null && i<xsd_id.size();i++) m_grant.update("update m_xml set xsd_status='E' where row_id="+xsd_id.get(i));
					AppLog.log("ECORECM002", getClass(), "run", m_jobName, e);
					updateStatus(m_grant, m_jobId, JOB_STATUS_EXCEPTION);
				}else if(e instanceof InterruptedException){
					AppLog.log("ECORECM002", getClass(), "run", m_jobName, e);
					updateStatus(m_grant, m_jobId, JOB_STATUS_STOPPED);
				}else{
					AppLog.log("ECORECM002", getClass(), "run", m_jobName, e);
					updateStatus(m_grant, m_jobId, JOB_STATUS_EXCEPTION);
				}
			}finally{
				if(m_action!=null) m_action.setAsync(oldSync);
				if(m_object!=null) m_object.removeParameter("CRONJOB_ID");
			}
		}
	}

	/**
	 * Checks if interrupted or must be stopped
	 * @throws InterruptedException if interrupted
	 */
	public static void checkForInterruptAndStop(ObjectDB obj) throws InterruptedException{
		// An empty status, meaning no job ID or no job row, is treated like an interrupt request.
		String status = getStatus(obj);
		if(Tool.isEmpty(status) || JOB_STATUS_INTERRUPT.equals(status)) throw new InterruptedException();
		if(JOB_STATUS_PAUSE.equals(status)){
			// Sleeping mode !
			status = JOB_STATUS_SLEEP;
			setStatus(obj, status);
			do{
				// Polls once a minute. Any non-empty status other than L or Z ends the sleep and
				// the job is set back to running.
				Thread.sleep(60*1000);
				status = getStatus(obj);
				if(status==null || status.length()==0 || JOB_STATUS_INTERRUPT.equals(status)) throw new InterruptedException();
			}while(JOB_STATUS_SLEEP.equals(status));
			// Resume !
			setStatus(obj, JOB_STATUS_RUNNING);
		}
	}

	/**
	 * Get the job status
	 * @param obj object
	 * @return job status
	 */
	public static String getStatus(ObjectDB obj){
		// Returns null when the object is not running under a job.
		String id = obj.getParameter("CRONJOB_ID", null);
		if(!Tool.isEmpty(id)) return obj.getGrant().simpleQuery("select job_status from m_async_job where row_id="+id);
		return null;
	}

	/**
	 * Set requested job status
	 * @param obj object
	 * @param status next status
	 */
	public static void setStatus(ObjectDB obj, String status){
		String id = obj.getParameter("CRONJOB_ID", null);
		// Does nothing when the object is not running under a job.
		if(Tool.isEmpty(id)) return;
		updateStatus(obj.getGrant(), id, status);
	}
}
