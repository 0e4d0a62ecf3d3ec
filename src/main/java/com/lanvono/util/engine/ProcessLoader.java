package com.lanvono.util.engine;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.Alert;
import com.lanvono.bpm.Data;
import com.lanvono.bpm.Processus;
import com.lanvono.bpm.ProcessusData;
import com.lanvono.bpm.Transition;
import com.lanvono.util.Action;
import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.SharedScript;
import com.lanvono.util.Tool;
import com.lanvono.util.UndoRedo;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.JavaTool;
import com.lanvono.util.tools.SizeOfTool;

import java.beans.Beans;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Manage process instantiation
 * Supports multi-users (database persistence) and single-user (memory persistence)
 */
public class ProcessLoader extends ObjectLoader implements com.lanvono.ejbs.ProcessLoaderEJB
{
  //------------------------------------------------------------------------------------------------
  // Instantiation
  //------------------------------------------------------------------------------------------------

  /**
   * Retrieve and instantiate a process defined in the repository
   * @param p Process (definition)
   * @throws Exception fatal error
   */
  public ProcessusData instantiate(Processus p) throws Exception
  {
    if(p==null) return null;

    Grant g = p.getGrant();
    // Callers must handle null here, both for a null definition and for a user without creation
    // rights.
    if(!p.isNewGranted(g)) return null; // Return null if creation not granted for the user
    
    // A fresh undo/redo stack is stored on each instantiation, replacing any previous one.
    if(g.getFlagParameter("USE_UNDO_REDO"))
    {
      UndoRedo ur = new UndoRedo(false, 0);
      g.setParameter("_UNDO_REDO_", ur);
    }

    // instantiate workflow
    if(p.isMultiUsers()) instantiateWorkflow(p, g);
    else prepareScreenFlowMemory(p, g);

    p.setGrant(g);

    //Call post instantiate hook
    try{p.postInstantiate(g);} catch(Exception e){AppLog.error(getClass(), "instantiate", "postInstantiate hook error", e, g);}
    
    return p.getData();
  }

  private void instantiateWorkflow(Processus p, Grant g) throws Exception
  {
    // Add a process file to the database
    Date dt = new Date();
    String day = new SimpleDateFormat("yyyyMMdd").format(dt);
    String prefix = p.getShortName() + "-" + day + "-";
    // The serial is the short name, the day, then a 5-digit counter that restarts each day.
    // Example: highest "ABC-yyyyMMdd-00042" gives counter 42+1, so the next serial is
    // "ABC-yyyyMMdd-00043"; with no serial yet for the day, "00001". The modulo keeps 5 digits, so
    // 99999 is followed by "00000".
    String max = simpleQuery(null, null, "select max(pcf_serial) from bpm_process_file where pcf_serial like '" + prefix + "%'");
    if(max.length()>0) {
      max = "" + (1+Integer.parseInt(max.split("-")[2]))%100000;
      while(max.length()<5) max = "0"+max;
    }
    else max = "00001";

    String serial = prefix + max;
    // Process and activity files are written with the admin grant obtained from g, not through the
    // user's own object rights.
    ObjectDB opf = Grant.getAdmin(g).getProcessObject("BPMProcessFile");
    // Resetting to the default row id makes create() insert a new row instead of updating the last
    // one loaded.
    opf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
    opf.setFieldValue("pcf_process_id", p.getId());
    opf.setFieldValue("pcf_serial", serial);
    opf.setFieldValue("pcf_start_dt", Tool.getDatetimeFormat().format(dt));
    opf.setFieldValue("pcf_end_dt", "");
    opf.setFieldValue("pcf_status", 'S');
    opf.setFieldValue("pcf_deadline_dt", p.getDeadline(dt));
    opf.setFieldValue("pcf_owner_id", g.getUserUniqueId());
    opf.create();

    // The PID must be set before planning, because planBase and instantiateActivity filter and
    // number records by it.
    p.setPID(opf.getRowId());
    plan(p, p.getBegin(), dt.getTime(), g);
  }

  protected void plan(Processus p, Activity a, long start, Grant g) throws Exception
  {
    planBase(p, a, start, 0, null, g);
  }

  // duration is the duration of the process path 
  private long planBase(Processus p, Activity a, long start, long duration, List<String> h, Grant g) throws Exception
  {
    // Guard against planning the same step twice for this process file: when parallel branches
    // meet again, the second branch finds an existing 'P' record and stops here, returning its own
    // duration unchanged.
    ObjectDB oaf = Grant.getAdmin(g).getProcessObject("BPMActivityFile");
    oaf.resetFilters();
    oaf.setFieldFilter("acf_pcf_id", p.getPID());
    oaf.setFieldFilter("acy_step", a.getStep());
    oaf.setFieldFilter("acf_status", Character.toString(ActivityFile.STATE_PLANNED));
    List<String[]> v = oaf.search(false);
    if(!v.isEmpty()) return duration;
 
    Date dt_plan = new Date(start);
    // instantiate next activities
    if(a.getType()=='B')
    {
      instantiateActivity(p, a, dt_plan, h, g);
      List<Transition> next = p.getNext(a.getStep());
      long max = 0;
      // Every outgoing branch starts at the same time; the path duration kept is that of the
      // longest branch.
      for(int i=0; i<next.size(); i++)
      {
        Activity ai = next.get(i).toActivity();
        long t = planBase(p, ai, start, duration, h, g);
        if(max<t) max = t;
      }
      duration = max;
    }
    else if(a.getType()=='E')
    {
      // An 'E' step has no successors to plan and adds nothing to the duration.
      instantiateActivity(p, a, dt_plan, h, g);
    }
    else if(a.getType()=='P')
    {
      instantiateActivity(p, a, dt_plan, h, g);
      List<Transition> next = p.getNext(a.getStep());
      long max = 0;
      for(int i=0; i<next.size(); i++)
      {
        Activity ai = next.get(i).toActivity();
        long t = planBase(p, ai, start, duration, h, g);
        if(max<t) max = t;
      }
      duration = max;
    }      
    else if(a.getType()=='J')
    {
      // A join is instantiated only once every incoming step already has a planned ('P') record.
      // Earlier branches reach here with ok=false and return without planning it; the last branch
      // to arrive plans the join and its successor.
      boolean ok = true;
      List<Activity> prev = p.getPrevious(a.getStep());
      oaf.resetFilters();
      oaf.setFieldFilter("acf_pcf_id", p.getPID());
      oaf.setFieldFilter("acf_status", Character.toString(ActivityFile.STATE_PLANNED));
      String max_deadline = null;
      int i_deadline = oaf.getFieldIndex("acf_deadline_dt");
      for(int i=0; ok && i<prev.size(); i++)
      {
        // check whether the step has already been planned to calculate its deadline
        Activity ai = prev.get(i);
        oaf.setFieldFilter("acy_step", ai.getStep());
        List<String[]> l = oaf.search(false);
        if(!l.isEmpty())
        {
          String[] val = l.get(0);
          String d = val[i_deadline];
          if(max_deadline==null || max_deadline.compareTo(d)<0) max_deadline = d;
        }
        else ok = false;
      }

      // all the incoming activities of act have planned and deadline set
      if(ok)
      {
        // instantiate join activity
        instantiateActivity(p, a, dt_plan, h, g);

        // continue with the step next to the join activity
        List<Transition> next = p.getNext(a.getStep());
        // Only the first outgoing transition of a join is followed, starting from the plan time of
        // the branch that completed the join.
        duration = planBase(p, next.get(0).toActivity(), dt_plan.getTime(), duration, h, g);
      }
    }
    else if( p.getNext(a.getStep()).isEmpty() )
    {
      // instantiate activity with no next step, used as end of the path
      instantiateActivity(p, a, dt_plan, h, g);
      // Last step of a path: its own duration closes the path total.
      duration += a.getDuration();
    }
    else
    {
      // instantiate activity with a next activity
      instantiateActivity(p, a, dt_plan, h, g);
      // The successor's plan time is shifted by this activity's duration, and the duration is
      // added to the path total. Only the first outgoing transition is followed.
      start += a.getDuration();
      duration += a.getDuration();
      
      //Continue with the next step
      List<Transition> next = p.getNext(a.getStep());
      duration = planBase(p, next.get(0).toActivity(), start, duration, h, g);
    }

    return duration;
  }

  private void instantiateActivity(Processus p, Activity a, Date plan_dt, List<String> h, Grant g) throws Exception
  {
    // Add an activity file to the database
    String prefix = p.getPID() + "-";
    // Activity serials count per process file, formatted as "<PID>-<5 digits>". Example: highest
    // "123-00007" gives "123-00008"; the first activity of a file gets "123-00001".
    String max = simpleQuery(null, null, "select max(acf_serial) from bpm_activity_file where acf_pcf_id = " + p.getPID() + " and acf_serial like '" + prefix + "%'");
    if(max.length()>0)
    {
      max = String.valueOf((1+Integer.parseInt(max.split("-")[1]))%100000);
      while(max.length()<5) max = "0"+max;
    }
    else max = "00001";
    String serial = prefix + max;
    ObjectDB oaf = Grant.getAdmin(g).getProcessObject("BPMActivityFile");
    oaf.resetValues(true, ObjectField.DEFAULT_ROW_ID);
    oaf.setFieldValue("acf_pcf_id", p.getPID());
    oaf.setFieldValue("acf_serial", serial);
    oaf.setFieldValue("acf_activity_id", a.getId());
    oaf.setFieldValue("acf_plan_dt", Tool.getDatetimeFormat().format(plan_dt));
    oaf.setFieldValue("acf_deadline_dt", a.getDeadline(plan_dt));
    oaf.setFieldValue("acf_start_dt", "");
    oaf.setFieldValue("acf_end_dt", "");
    oaf.setFieldValue("acf_status", Character.toString(ActivityFile.STATE_PLANNED));
    // acf_data is a JSON object keyed "group.name", holding only non-empty activity data values;
    // "first" keeps commas between entries only.
    StringBuilder json = new StringBuilder();
    json.append("{");
    Iterator<Data> e = a.getData();
    boolean first = true;
    while(e.hasNext())
    {
      Data dat = e.next();
      if(!Tool.isEmpty(dat.getValue()))
      {
        if(!first) json.append(",");
        String[] val = {dat.getValue()};
        json.append(JSONTool.jsonStringDeclaration(dat.getGroup() + "." + dat.getName(), val));
        first = false;
      }
    }
    json.append("}");
    oaf.setFieldValue("acf_data", json.toString());
    oaf.create();

    // Plan history entries are "step:millis". plan() passes null, so nothing is recorded from
    // there.
    if(h!=null) h.add(a.getStep() + ":" + plan_dt.getTime());
  }

  //------------------------------------------------------------------------------------------------
  // Cache management
  //------------------------------------------------------------------------------------------------

  public static MemoryCache getProcessCache()
  {
    return CoreCache.getInstance().getProcessCache();
  }

  public static List<SizeOfTool.CacheMetric> getProcessMetrics(long limit, boolean fast, List<SizeOfTool.CacheMetric> result)
  {
    return SizeOfTool.getMetrics(getProcessCache(), limit, fast, result);
  }

  public int[] getCacheInfo() throws Exception
  {
    return new int[] { getProcessCache().getSize(), getProcessCache().getMaxSize() };
  }

  public void clearCache(boolean memory, boolean definition) throws Exception
  {
    super.clearCache();

    if(getProcessCache()!=null)
    {
      // Clean process cache
      getProcessCache().clear(memory, true);
      // Process definitions cache
      if(definition) getProcessCache().clearDefinitions();
    }
  }

  public void clearCache(String login, String process) throws Exception
  {
    if(getProcessCache()!=null)
    {
      // Process cache keys are laid out "login:session:*:process"; a null argument becomes the "*"
      // wildcard. Example: login "u1", process null gives "u1:*:*:*".
      String keymask = (login==null?"*":login) + ":*:*:" + (process==null?"*":process);
      getProcessCache().clear(keymask);
    }
  }

  public void clearCacheSession(String login, String sessionId) throws Exception
  {
    if(getProcessCache()!=null)
    {
      // Same key layout, matched on login and session instead of process name.
      String keymask = (login==null?"*":login) + ":" + (sessionId==null?"*":sessionId) + ":*:*";
      getProcessCache().clear(keymask);
    }
  }  
  
  //------------------------------------------------------------------------------------------------
  // Get process definition
  //------------------------------------------------------------------------------------------------

  /**
   * Get a process definition from the cache objects instantiation
   * @param name process name
   * @param g grant and language
   */
  public Processus getProcessus(String name, Grant g)
  {
    CoreCache cc = CoreCache.getInstance();
    // Try the process in cache
    Processus p = cc.getProcess(g, name);

    // Lookup order: the user's cache, then a clone of the shared definition, then a full build
    // from the repository.
    if(p==null)
    {      
      // Check if the definition is already in the process cache
      p = (Processus) getProcessCache().cloneDefinition(name, g.getLang());

      try
      {
        if(p==null)
        {
          // Instantiated a new bean - this is its first use
          p = getProcessusInstance(name, g);

          // Put the new process definition in cache
          p.setGrant(null);
          getProcessCache().addDefinition(name, g.getLang(), p);

          // Clone the definition from cache after put
          p = ((Processus) getProcessCache().cloneDefinition(name, g.getLang()));
        }

        // Store the process into the user cache
        cc.putProcess(p, g, null);
      }
      catch(Exception e) { AppLog.warning(getClass(), "getProcessus", e.getMessage(), null, null); }
    }

    // The grant is applied on every call, also to a process already in the user cache.
    if(p!=null) p.setGrant(g); // Set grant & activities (process grants)

    return p;
  }

  /**
   * Instantiate a new process with the specified name
   * @param name process name
   * @param g grant and language
   * @return a new process definition
   * @throws Exception process not found or other error
   */
  private Processus getProcessusInstance(String name, Grant g) throws Exception
  {
    Grant admin = Grant.getSystemAdmin();
    Processus p = null;
    String cls = null, scriptId = null, module = null, clsName = null;
    boolean hasScript = false, isJava = false;

    ClassLoader cl = CoreCache.getInstance().getClassLoader();

    try
    {
      // Get module name & class name (if defined)
      String sql = "select m.mdl_name, p.pcs_class, p.pcs_script_id from m_module m, bpm_process p where m.row_id = p.row_module_id and p.pcs_name = ?";

      List<ObjectField> params = new ArrayList<>();
      params.add(new ObjectField(ObjectField.TYPE_STRING, name));

      List<String[]> res = query(null, null, sql, params);
      if(res.isEmpty()) throw new Exception("Unable to find process for name " + name);

      String[] val = res.get(0);
      module  = val[0];
      clsName = val[1];
      scriptId = val[2];
      // A script id equal to the default row id counts as no script.
      hasScript = !Tool.isEmpty(scriptId) && !scriptId.equals(ObjectField.DEFAULT_ROW_ID);

      // First check if we have a Java type declaration inside the repository script
      if(hasScript)
      {
        try
        {
          DocumentDB java = JavaTool.getJavaDocument(admin, scriptId);
          if(java!=null)
          {
            cls = "com.lanvono.workflows." + module + "." + name;
            isJava = true;
          }
        }
        catch(Exception e)
        {
          // doesn't matter
        }
      }

      if(cls==null)
      {
        // Try to instantiate a bean of the class specified in class name or matching the sub-package name
        if(!Tool.isEmpty(clsName))
        {
          // Process with class name defined
          cls = clsName;
          // Complete class name if not full
          if(cls.indexOf('.')<0) cls = "com.lanvono.workflows." + cls;
        }
        else
        {
          // Bean class name based on module name
          cls = "com.lanvono.workflows."+module + ".";

          // Check if we have a java type based on module name + sub-package + process name
          try
          {
            String n = admin.getSubPackage() + name;
            // initialize=false only probes that the class exists, without running its static
            // initializers.
            Class.forName(cls+n, false, cl);
            cls = cls+n;
          }
          catch(ClassNotFoundException e)
          {
            // Check if we have a java type based on module name + process name with no sub-package
            cls = cls + name;
          }
        }
      }

      // Instantiate the bean
      p = (Processus)Beans.instantiate(cl, cls);
      p.setClassName(cls);
      // m_java is set only on the custom class path; the default implementations leave it as is.
      p.getData().getDef().m_java = isJava;
      AppLog.debug(GrantManager.class, "getProcessusInstance", "Using custom implementation " + cls + " for process " + name);
    }
    catch(Exception e)
    {
      if(module==null) throw e;
      // Check if we have a script based process definition
      String dcls = hasScript ? "com.lanvono.bpm.ScriptedProcessus" : "com.lanvono.bpm.Processus";
      p = (Processus)Beans.instantiate(cl, dcls);
      p.setClassName(dcls);

      AppLog.debug(GrantManager.class, "getProcessusInstance", "Using default implementation " + dcls + " for process " + name);
    }

    // Set the script id if any
    if(hasScript) p.setScriptId(scriptId);

    // Load process elements (definition)
    p = loadProcessus(name, p, g);

    p.setGrant(g);
    // init runs after the definition is loaded and the grant is set.
    p.init(g); // Post-load initilializer

    return p;
  }

  /**
   * Load process definition info from repository
   * @param name process name
   * @param p insatnciated process
   * @param g grant and language
   */
  private Processus loadProcessus(String name, Processus p, Grant g) throws Exception
  {
    String sql = "select p.pcs_name, p.row_id, p.pcs_short_name, p.pcs_max_duration, p.pcs_duration_unit, p.pcs_persitant, "+
      "p.pcs_persist_depth, p.pcs_alert_id, p.pcs_type, c.pcs_name, a.acy_step, p.pcs_main_del, t.tsl_value, m.row_id, m.mdl_name "+
      "from bpm_process p inner join m_module m on (p.row_module_id = m.row_id) "+
      "left outer join bpm_process c on (c.row_id=p.pcs_compensate_id) "+
      "left outer join bpm_activity a on (a.row_id=p.pcs_mainact_id) "+
      "left outer join m_translate t on (t.tsl_id=p.row_id and t.tsl_type='P' and (t.tsl_lang=? or t.tsl_lang='"+"ANY"+"')) "+
      "where p.pcs_name = ?";

    List<ObjectField> params = new ArrayList<>();
    params.add(new ObjectField(ObjectField.TYPE_STRING, g.getLang()));
    params.add(new ObjectField(ObjectField.TYPE_STRING, name));

    List<String[]> v = query(null, null, sql, params);
    if(!v.isEmpty())
    {
      // The translation join can match both the user language and "ANY"; only the first row is
      // used.
      String[] val = v.get(0);

      // Check if process name and name parameter is are equals
      if(name.equals(val[0]))
      {
        String processId = val[1];
        String shortName = val[2];
        // Empty columns fall back to defaults: duration 0, unit 'D', depth 0, type 0, cascade
        // delete 'N', display name = process name.
        int duration = val[3].length() > 0 ? Integer.parseInt(val[3]) : 0;
        char unit = val[4].length() > 0 ? val[4].charAt(0) : 'D';
        boolean persist = "1".equals(val[5]);
        int depth = val[6].length() > 0 ? Integer.parseInt(val[6]) : 0;
        String alertId = val[7];
        int type = val[8].length() == 0 ? 0 : Integer.parseInt(val[8]);
        String compensate = val[9];
        String mainAct = val[10];
        char mainDelete = val[11].length() > 0 ? val[11].charAt(0) : 'N';
        String disp = val[12].length() > 0 ? val[12] : name;

        p.setId(processId);
        p.setName(name);
        p.setShortName(shortName);
        p.setType(type);
        p.setDisplay(disp);
        p.setModuleId(val[13]);
        p.setModuleName(val[14]);
        p.setDuration(duration, unit);
        p.setAlert(loadAlert(alertId, 2, null));
        p.setPersistenceWhenTerminated(persist, depth);

        if(compensate.length() > 0) p.setCompensationProcess(compensate);

        if(mainAct.length() > 0) p.setMainActivityStep(mainAct);

        p.setMainObjectCascadeDelete(mainDelete);

        // Grant per group
        sql = "select g.grp_name, d.gtp_grant from bpm_grant_pcs d, m_group g where g.row_id = d.gtp_group_id and d.gtp_process_id = " + processId;

        List<String[]> w = query(null, null, sql);
        for(int j=0; j<w.size(); j++)
        {
          String[] drt = w.get(j);
          String group = drt[0];
          // Grants are stored as ";"-separated codes and only the first character of each is kept.
          // Example: "C;R;U" adds C, R and U.
          String[] grant = drt[1].split(";");
          for(int k=0; k<grant.length; k++) p.addPermission(group, grant[k].charAt(0));
        }

        w.clear();

        // Activities
        loadActivity(p, g);
        
        // Paths & transitions
        sql = "select t.trs_name, a.acy_step, b.acy_step,t.trs_condition, t.trs_callback, t.trs_alert_id, t.trs_action_id, t.row_id from bpm_transition t, bpm_activity a, bpm_activity b where t.trs_process_id = " + processId +
        	" and t.trs_from_id = a.row_id and t.trs_to_id = b.row_id";

        w = query(null, null, sql);
        for(int i=0; i<w.size(); i++)
        {
          val = w.get(i);
          String tranName     = val[0];
          String tranFromStep = val[1];
          String tranToStep   = val[2];
          String tranCondition= val[3];
          String tranCallback = val[4];
          String tranAlertId  = val[5];
          String tranActionId = val[6];
          String tranId       = val[7];

          Alert alert = null;
          // Transition alerts are loaded with type 1; process and activity alerts use type 2.
          if(tranAlertId.length()>0) alert = loadAlert(tranAlertId, 1, null);
          Action action = null;
          if(tranActionId.length()>0) action = g.loadAction(tranActionId);

          p.addTransition(tranId, tranName, tranFromStep, tranToStep, tranCondition, tranCallback, alert, action);
        }

        w.clear();

        // Shared scripts (if script based)
        if(!Tool.isEmpty(p.getScriptId()))
        {
        	// Shared scripts are added in ascending script code order.
        	sql = "select s.scr_code from bpm_process p, m_script_usage u, m_script s where p.row_id="+processId+" and " +
             "u.scu_object='BPMProcess:"+processId+"' and s.row_id=u.scu_script_id order by s.scr_code asc";

        	w = query(null, null, sql);
        	for(int i=0; i<w.size(); i++)
        	{
        		SharedScript s = g.getSharedScript(w.get(i)[0]);
        		if(s!=null) p.addSharedScript(s);
        	}

        	w.clear();
        }

        // Enable garbage collection
        p.enableGC(true);
      }
      else AppLog.error(getClass(), "loadProcessus", "Processus " + name + " not found in repository", null, g);
    }
    else AppLog.error(getClass(), "loadProcessus", "Processus " + name + " not found in repository", null, g);

    if(v!=null) v.clear();

    return p;
  }	

  /**
   * Load sent alert info from a given alert ID or name
   * @param type Alert type
   * @param idOrName Alert ID or name
   * @param obj Optional business object used to filter recipients
   * @return Alert
   * @throws Exception fatal error
   */
  public Alert loadAlert(int type, String idOrName, ObjectDB obj) throws Exception
  {
    return loadAlert(idOrName, type, obj);
  }
  
  /**
   * Load sent alert info from a given alert ID or name
   * @param idOrName Alert ID or name
   * @param type Alert type
   * @param obj Optional business object used to filter recipients
   * @return Alert
   * @throws Exception fatal error
   */
  public Alert loadAlert(String idOrName, int type, ObjectDB obj) throws Exception
  {
  	if(Tool.isEmpty(idOrName)) return null;
	
  	// A positive number is looked up as an alert id; anything else, including "0" or a negative
  	// number, is looked up by name.
  	int id = 0; try { id = Integer.parseInt(idOrName); } catch(Exception e) {}
	
  	Alert a = id > 0 ? CoreCache.getInstance().getAlertById(idOrName) : CoreCache.getInstance().getAlertByName(idOrName);
  
  	if(a != null)
  	{
  		a.setType(type);
  
  		// Group members are taken from responsibilities that are valid at the current date.
  		String now = Tool.getCurrentDate();
			
  		List<ObjectField> h = new ArrayList<>();
			h.add(new ObjectField(ObjectField.TYPE_DATE, now));
			h.add(new ObjectField(ObjectField.TYPE_DATE, now));
			h.add(new ObjectField(ObjectField.TYPE_ID, a.getId()));
			
  		String sql = "select r.atr_copy, u.usr_email, g.grp_name, d.usr_email, r.atr_query, r.atr_order " +
				"from bpm_recipient r " +
				"left outer join m_user u on (r.atr_user_id = u.row_id) " + 
				"left outer join m_group g on (r.atr_group_id = g.row_id) " +
          "left outer join m_resp p on (p.rsp_group_id=r.atr_group_id and p.rsp_start_dt<=? and (p.rsp_end_dt is null or p.rsp_end_dt>=?)) "+
          "left outer join m_user d on (d.row_id = p.rsp_login_id) where r.atr_spam = '1' and r.atr_alert_id = ? order by r.atr_order asc";
				
  		// Save list of already used queries
  		List<String> queries =  new ArrayList<>();
			

  		List<String[]> v = query(null, null, sql, h);
  		for(String[] val : v)
  		{
  			// An empty copy type defaults to '1'.
  			char dest = val[0].length() > 0 ? val[0].charAt(0) : Alert.RECIP_TO;
  			
  			String email = val[1];
  			if(!Tool.isEmpty(email))
  			{
  				char rt = obj != null ? obj.getEmailRecipientType(a.getName(), email, dest) : dest;
  				// An email is added at most once per recipient type. With an object, its hooks may
  				// change the type and can reject the email or group.
  				if(!a.hasRecipient(email, rt))
  				{
  					if(obj == null || obj.spamEmail(a.getName(), null, email)) a.addRecipient(email, rt);
  				}
  			}
  			
  			String group = val[2];
  			email = val[3];
  			if(!Tool.isEmpty(group) && !Tool.isEmpty(email))
  			{
  				char rt = obj != null ? obj.getGroupEmailRecipientType(a.getName(), group, dest) : dest;
  				if(!a.hasRecipient(email, rt))
  				{
  					if(obj == null || (obj.spamGroup(a.getName(), group) && obj.spamEmail(a.getName(), group, email))) a.addRecipient(email, rt);
  				}
  			}

  			String query = val[4];
  			if(!Tool.isEmpty(query) && ! queries.contains(query))
  			{
  				queries.add(query);
  				// The query may be rewritten by the object before it runs.
  				if(obj != null) query = obj.prepareSQL(query);
  				
  				List<String[]> w = query(null, null, query);
  				for(int j=0; w != null && j < w.size(); j++)
  				{
  					email = w.get(j)[0];
  					if(!Tool.isEmpty(email))
  					{
  						char rt = obj != null ? obj.getEmailRecipientType(a.getName(), email, dest) : dest;
  						if(!a.hasRecipient(email, rt))
  						{
  							if(obj == null || obj.spamEmail(a.getName(), null, email)) a.addRecipient(email, rt);
  						}
  					}
  				}
  			}
  		}
  	}
  
  	return a;
  }
  
  private void loadActivity(Processus p, Grant g) throws Exception
  {
    String sql = "select a.row_id, a.acy_step, a.acy_name, a.acy_type, a.acy_max_duration, a.acy_duration_unit, a.acy_user_dlg, "+
        "a.acy_reversible, a.acy_alert_id, a.row_module_id, t.tsl_value, h.hlp_abstract, h.hlp_content from bpm_activity a "+
        "inner join bpm_process p on (p.row_id=a.acy_process_id) "+
        "left outer join m_translate t on (t.tsl_id=a.row_id and t.tsl_type='T' and (t.tsl_lang=? or t.tsl_lang='"+"ANY"+"')) "+
        "left outer join bpm_help h on (h.hlp_activity_id=a.row_id and (h.hlp_lang=? or h.hlp_lang='"+"ANY"+"')) "+
        "where p.pcs_name=? order by a.acy_step asc";

    List<ObjectField> params = new ArrayList<>();
    params.add(new ObjectField(ObjectField.TYPE_STRING, g.getLang()));
    params.add(new ObjectField(ObjectField.TYPE_STRING, g.getLang()));
    params.add(new ObjectField(ObjectField.TYPE_STRING, p.getName()));

    List<String[]> v = query(null, null, sql, params);
    for(String[] val : v)
    {
      String a_id = val[0];
      String a_step = val[1];
      String a_name = val[2];
      // The type and reversible flags are the first characters of their columns.
      char   a_type = val[3].charAt(0);
      String a_dmax = val[4];
      String a_unit = val[5];
      boolean a_udlg = "1".equals(val[6]);
      char   a_revs = val[7].charAt(0);
      String a_alertId = val[8];
      String a_modId = val[9];
      String a_disp = val[10].length() == 0 ? a_name : val[10];
      String a_abstr = val[11].length() == 0 ? null : val[11];
      String a_help = val[12].length() == 0 ? null : val[12];

      Activity a = new Activity(p, a_id, a_step, a_name, a_type, a_udlg, a_revs, a_modId);
      // An activity's alert is loaded only when a maximum duration is set.
      if(a_dmax.length() > 0)
      {
        a.setDuration(Integer.parseInt(a_dmax), a_unit.charAt(0));
        a.setAlert(loadAlert(a_alertId, 2, null));
      }
      a.setDisplay(a_disp);
      if(a_abstr != null) a.setShortHelp(a_abstr);
      if(a_help != null) a.setHelp(a_help);

      // Data per activity
      sql = "select d.row_id, d.dta_group, d.dta_name, f.fld_name, d.dta_value from bpm_data d left outer join m_field f on (f.row_id=d.dta_field_id) where d.dta_activity_id = " + a_id + " order by d.dta_group asc, d.dta_order asc";

      List<String[]> w = query(null, null, sql);
      for(String[] dta : w)
      {
        String d_id = dta[0];
        String d_grp = dta[1];
        String d_name = dta[2];
        String d_fld = dta[3];
        String d_val = dta[4];

        ObjectField f = null;
        // The data-to-field link is optional; without it the Data holds no field.
        if(d_fld.length() > 0)
        {
          f = g.getField(d_fld, null, true);
          f.setInput(d_fld);
        }

        a.addData(new Data(d_id, d_grp, d_name, d_val, f));
      }

      // Grant per activity
      sql = "select g.grp_name, d.gta_grant from bpm_grant_act d, m_group g where g.row_id = d.gta_group_id and d.gta_activity_id = " + a_id;

      w = query(null, null, sql);

      for(String[] perm : w)
      {
        String group = perm[0];
        String[] grant = perm[1].split(";");
        for(int k=0; k<grant.length; k++) a.addPermission(group, grant[k].charAt(0));
      }

      p.addActivity(a);
    }
  }

  //------------------------------------------------------------------------------------------------
  // Entry points
  //------------------------------------------------------------------------------------------------

  /**
   * Garbage collect processus in memory and user cache
   * @param delay minimum life in milliseconds
   * @param full reset all caches, not only processes
   * @return number of removed elements
   */
  public static int gcProcess(long delay, boolean full, Grant g)
  {
    return getProcessCache().gc(delay, full, g);
  }

  //------------------------------------------------------------------------------------------------
  // Static screen flow
  //------------------------------------------------------------------------------------------------

  protected void prepareScreenFlowMemory(Processus p, Grant g)
  {
    // In memory mode the PID is "login:session:shortName", not a database row id.
    String pid = g.getLogin() + ":" + g.getSessionId() + ":" + p.getShortName();
    p.setPID(pid);

    // Create a memory storage for activities
    // *****************************************************************************************************************
    // WARNING : In a deploymennt with more than one instance, a load balancer without session stickiness will not work
    // *****************************************************************************************************************
    p.getData().getDyn().m_screenFlow = new HashMap<>();
  }

  protected void clearScreenFlowMemory(Processus p)
  {
    if(p.getData().getDyn().m_screenFlow!=null) p.getData().getDyn().m_screenFlow.clear();
  }

  protected ActivityFile getScreenFlowMemoryContext(Activity a, Grant g)
  {
    Processus p = a.getProcessus();

    // Check if memory storage is initialized
    if(p.getData().getDyn().m_screenFlow==null) return null;

    // Search activity file context
    String aid = g.getLogin() + ":" + g.getSessionId() + ":" + p.getShortName() + ":" + a.getStep();
    ActivityFile context = p.getData().getDyn().m_screenFlow.get(aid);
    if(context==null)
    {
      // New instance if none was found
      context = new ActivityFile(a, null);

      // Fill data file with activity data
      Iterator<Data> e = a.getData();
      while(e.hasNext())
      {
        Data dat = e.next();
        context.addDataFile(dat);
      }

      // Put into storage memory
      p.getData().getDyn().m_screenFlow.put(aid, context);
    }
    return context;
  }
  
  protected void setScreenFlowMemoryContext(ActivityFile context, Grant g)
  {
    Activity a = context.getActivity();
    Processus p = a.getProcessus();

    // Check if memory storage is initialized
    if(p.getData().getDyn().m_screenFlow==null) return;

    String aid = g.getLogin() + ":" + g.getSessionId() + ":" + a.getProcessus().getShortName() + ":" + a.getStep();
    p.getData().getDyn().m_screenFlow.put(aid, context);
  }  

}
