package com.lanvono.webapp;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.ProcessRoad;
import com.lanvono.bpm.Processus;
import com.lanvono.bpm.Transition;
import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectContext;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.webapp.tools.JSONServletTool;
import com.lanvono.webapp.tools.ServletParameters;

import java.util.Iterator;
import java.util.List;

/**
 * JSON API for processes
 */
public class ProcessJson
{
	private Grant m_grant = null;

	/**
	 * Constructor
	 * @param g Grant
	 */
	public ProcessJson(Grant g)
	{
		m_grant = g;
	}

	/**
	 * Get process definition
	 * @param pcs process name
	 * @return process definition response
	 */
	public String metadata(String pcs)
	{
		Processus p = null;
		try
		{
			p = this.getProcessus(pcs, null);
			return JSONServletTool.processMetadata(p);
		}
		catch(Exception e)
		{
			return JSONServletTool.error(e.getMessage(), 2);
		}
	}

	/**
	 * Initialize process
	 * @param name process name
	 * @param pid process id
	 * @return initialized process
	 * @throws Exception if the process is not granted or not permitted
	 */
	private Processus getProcessus(String name, String pid) throws Exception
	{
		// Access rights are checked first; then the instance must exist for this grant.
		if(!m_grant.accessProcess(name))
			throw new Exception("Process " + name + " not granted");

		Processus p = m_grant.getProcessus(name, pid);
		if(p == null)
			throw new Exception("Process " + name + " not permitted");

		return p;
	}

	/**
	 * Init activity object
	 * @param p current process
	 * @param af activity object
	 * @param params servlet parameters
	 * @return object
	 */
	private ObjectDB getActivityObject(Processus p, ActivityFile af, ServletParameters params)
	{
	    ObjectContextWeb ctx = new ObjectContextWeb();
		ctx.process = true;
	    ctx.params = params;
	    ObjectDB obj = ctx.initActivityObject(p, af, true);
	    if(obj!=null){
	    	// A dedicated instance name keeps this object apart from other instances of the same
	    	// object.
	    	obj.setInstanceName("bpm_ajax_" + obj.getName());
	    }
	    // The context is stored after the object is initialized, so it reflects the loaded object.
	    p.storeContext(af);
	    return obj;
	}

	/**
	 * Activate process
	 * @param pcs process name
	 * @param object launcher object
	 * @param rowId launcher row id
	 * @param road full road mode
	 * @param params servlet parameters
	 * @return activity data response
	 */
	public String start(String pcs, String object, String rowId, boolean road, ServletParameters params)
	{
		Processus p = null;
		try
		{
			p = this.getProcessus(pcs, null);
		}
		catch(Exception e)
		{
			return JSONServletTool.error(e.getMessage(), 2);
		}

		// All reads and changes of one process instance run under a lock on the Processus object,
		// so concurrent requests on the same instance take turns.
		synchronized(p)
		{
	    	// A screen flow started without a launcher resumes its current activity instead of
	    	// creating a new instance.
	    	if(p.isScreenFlow() && object==null && rowId==null)
	    	{
		    	ActivityFile af = p.getCurrentActivity();
		    	if(af != null)
				{
					ObjectDB obj = this.getActivityObject(p, af, params);
					return this.response(p, af, road, obj);
				}
			}

			// Launcher parameters are set or removed before instantiate so a value from an earlier
			// start never carries over.
			if(object != null)
				p.setProcessParameter("LauncherName", object);
			else
				p.removeProcessParameter("LauncherName");

			if(rowId != null)
				p.setProcessParameter("LauncherId", rowId);
			else
				p.removeProcessParameter("LauncherId");

			p.instantiate();
			Message m = p.activate();
			if(m.isOk())
			{
				ActivityFile af = (ActivityFile)m.get("Activity");
				if(af != null)
				{
					// The activity is locked right after activation so the returned context is the
					// locked one.
					af = (ActivityFile)p.lock(af.getActivity(), af.getAID()).get("Activity");
					ObjectDB obj = this.getActivityObject(p, af, params);
					return this.response(p, af, road, obj);
				}
			}
			else if(m.getErrors() != null)
			{
				List<String> v = m.getErrors();
				return JSONServletTool.errors(v.toArray(new String[v.size()]), 2);
			}

			// Reached when activation succeeds without a next activity, or fails with no error
			// list; both give the terminated response.
			return this.terminated((String)m.get("Forward"));
		}
	}

	/**
	 * Terminated process JSON response
	 * @param forward forward url
	 */
	private String terminated(String forward)
	{
		String json = JSONTool.jsonDeclaration("terminated", true);
		if(!Tool.isEmpty(forward))
		{
			// The forward object always closes with "}", even when URL evaluation fails; it is
			// then empty or holds only what was added before the failure.
			json += ",\"forward\":{";
			try
			{
				String url = m_grant.evalURLExpression(forward);
				json += JSONTool.jsonStringDeclaration("url", url);
				// Query pairs are copied beside the URL. Example: "page?a=1&b=2" gives "url" plus
				// "a":"1" and "b":"2". Values are not URL-decoded. A "?" at position 0 is ignored,
				// and pairs with no name before "=" are skipped.
				int idx = url.indexOf("?");
				if(idx > 0)
				{
					String[] p = url.substring(idx + 1).split("&");
					for(int i = 0; p != null && i < p.length; i++)
					{
						idx = p[i].indexOf('=');
						if(idx > 0)
						{
							String name  = p[i].substring(0, idx);
							String value = p[i].substring(idx + 1);
							json += "," + JSONTool.jsonStringDeclaration(name, value);
						}
					}
				}
			}
			catch(Exception e)
			{
				AppLog.error(ProcessJson.class, "forward", "Error parsing url " + forward, e, null);
			}
			json += "}";
		}
	    return JSONTool.jsonResponse("activity", "{" + json + "}");
	}

	/**
	 * Abort process
	 * @param pcs process name
	 * @param pid process id
	 * @return terminated process response or error
	 */
	public String abort(String pcs, String pid)
	{
		Processus p = null;
		try
		{
			p = this.getProcessus(pcs, pid);
		}
		catch(Exception e)
		{
			return JSONServletTool.error(e.getMessage(), 2);
		}

		synchronized(p)
		{
			Message m = p.abandon();
			if(m.isOk())
				return this.terminated((String)m.get("Forward"));

			return JSONServletTool.error("Process " + pcs + " not aborted: " + m.getError(), 2);
		}
	}

	/**
	 * Get process road
	 * @param pcs process name
	 * @param pid process id
	 * @return activities JSON array response
	 */
	public String road(String pcs, String pid)
	{
		Processus p = null;
		try
		{
			p = this.getProcessus(pcs, pid);
		}
		catch(Exception e)
		{
			return JSONServletTool.error(e.getMessage(), 2);
		}

		return this.road(p, null, null);
	}

	/**
	 * Get activity road
	 * @param p current process
	 * @param lastContext last opened activity
	 * @param lastObject last activity object
	 * @return activity road JSON response
	 */
	private String road(Processus p, ActivityFile lastContext, ObjectDB lastObject)
	{
		synchronized(p)
		{
			StringBuilder json = new StringBuilder("[");

			// A screen flow uses its recorded road; other processes rebuild it from history up to
			// the given context.
			ProcessRoad road = p.isScreenFlow() ? p.getProcessRoad() : p.history(lastContext, false);
			if(road != null)
			{
				boolean first = true;
				Iterator<ActivityFile> steps = road.getSteps();
				while(steps.hasNext())
				{
					if(!first)
						json.append(",");
					first = false;
					ActivityFile af = steps.next();
					// Only the last step gets the activity object; earlier steps are serialized
					// without one.
					ObjectDB obj = steps.hasNext() ? null : lastObject;
					json.append(JSONTool.activityDataToJson(p, af, obj, true));
				}
			}

			json.append("]");
			return JSONTool.jsonResponse("road", json.toString());
		}
	}

	/**
	 * Return page response
	 * @param p current process
	 * @param context process context
	 * @param fullRoad full road mode
	 * @param lastObject activity object
	 * @return page response
	 */
	private String response(Processus p, ActivityFile context, boolean fullRoad, ObjectDB lastObject)
	{
		if(fullRoad)
			return this.road(p, context, lastObject);

		return JSONTool.activityData(p, context, lastObject);
	}

	/**
	 * Read activity data
	 * @param pcs process name
	 * @param pid process id
	 * @param step activity step
	 * @param aid activity instance id
	 * @param road full road mode
	 * @param params servlet parameters
	 * @return activity data response
	 */
	public String read(String pcs, String pid, String step, String aid, boolean road, ServletParameters params)
	{
		Processus p = null;
		try
		{
			p = this.getProcessus(pcs, pid);
		}
		catch(Exception e)
		{
			return JSONServletTool.error(e.getMessage(), 2);
		}
		synchronized(p)
		{
			Activity a = p.getActivity(step);

			ActivityFile context = p.getContext(a, aid);
			if(context != null)
			{
				ObjectDB obj = this.getActivityObject(p, context, params);
				return this.response(p, context, road, obj);
			}

			return JSONServletTool.error("Activity " + step + " not found: " + aid, 2);
		}
	}

	/**
	 * Open activity data
	 * @param pcs process name
	 * @param pid process id
	 * @param step activity step
	 * @param aid activity instance id
	 * @param road full road mode
	 * @param params servlet parameters
	 * @return activity data response
	 */
	public String open(String pcs, String pid, String step, String aid, boolean road, ServletParameters params)
	{
		// Opening is the same as reading; neither call locks the activity.
		return this.read(pcs, pid, step, aid, road, params);
	}

	/**
	 * Lock activity and load data
	 * @param pcs process name
	 * @param pid process id
	 * @param step activity step
	 * @param aid activity instance id
	 * @param road full road mode
	 * @param params servlet parameters
	 * @return activity data response
	 */
	public String lock(String pcs, String pid, String step, String aid, boolean road, ServletParameters params)
	{
		Processus p = null;
		try
		{
			p = this.getProcessus(pcs, pid);
		}
		catch(Exception e)
		{
			return JSONServletTool.error(e.getMessage(), 2);
		}
		synchronized(p)
		{
			Activity a = p.getActivity(step);
			ActivityFile context = p.getContext(a, aid);

	        Message m = p.lock(a, aid);
	        if(m.isOk())
	        {
		        context = (ActivityFile)m.get("Activity");
		        if(context != null)
		        {
					ObjectDB obj = this.getActivityObject(p, context, params);
					return this.response(p, context, road, obj);
				}

				// A lock that succeeds without an activity means the process has ended.
				return this.terminated((String)m.get("Forward"));
			}

			return JSONServletTool.error("Activity " + step + " not locked: " + m.getError(), 2);
        }
	}

	/**
	 * Unlock activity and load data
	 * @param pcs process name
	 * @param pid process id
	 * @param step activity step
	 * @param aid activity instance id
	 * @param road full road mode
	 * @param params servlet parameters
	 * @return activity data response
	 */
	public String unlock(String pcs, String pid, String step, String aid, boolean road, ServletParameters params)
	{
		Processus p = null;
		try
		{
			p = this.getProcessus(pcs, pid);
		}
		catch(Exception e)
		{
			return JSONServletTool.error(e.getMessage(), 2);
		}
		synchronized(p)
		{
			Activity a = p.getActivity(step);
			ActivityFile context = p.getContext(a, aid);

	        Message m = p.unlock(a, aid);
	        if(m.isOk())
	        {
		        context = (ActivityFile)m.get("Activity");
		        if(context != null)
		        {
					ObjectDB obj = this.getActivityObject(p, context, params);
					return this.response(p, context, road, obj);
				}

				return this.terminated((String)m.get("Forward"));
			}

			return JSONServletTool.error("Activity " + step + " not unlocked: " + m.getError(), 2);
        }
	}

	/**
	 * Validate step
	 * @param pcs process name
	 * @param pid process id
	 * @param step activity step
	 * @param aid activity instance id
	 * @param action action name
	 * @param road full road mode
	 * @param params servlet parameters
	 * @return activity data response
	 */
	public String validate(String pcs, String pid, String step, String aid, String action, boolean road, ServletParameters params)
	{
		Processus p = null;
		try
		{
			p = this.getProcessus(pcs, pid);
		}
		catch(Exception e)
		{
			return JSONServletTool.error(e.getMessage(), 2);
		}
		synchronized(p)
		{
			Activity a = p.getActivity(step);
			ActivityFile context = p.getContext(a, aid);
			if(context == null)
				return JSONServletTool.error("Activity " + step + " not found: " + aid, 2);

	        // Paging actions only redisplay the current activity; they neither check a transition
	        // nor validate.
	        if("gotopage".equals(action)||"backpage".equals(action)||"nextpage".equals(action)||"firstpage".equals(action)||"lastpage".equals(action))
	        {
				ObjectDB obj = this.getActivityObject(p, context, params);
	            return this.response(p, context, road, obj);
	        }

	        // Check transition
			String actionTran = null;
			// "validate" maps to an empty action, meaning no Next button. Any other action must
			// match an action name in getNextActions for this step, or the request is refused.
			if("validate".equals(action))
				actionTran = "";
			else
			{
				List<Transition> na = p.getNextActions(step, true);
				for(int i = 0; actionTran == null && na != null && i < na.size(); i++)
					if(na.get(i).getAction().getName().equals(action))
						actionTran = action;
			}

			if(actionTran == null)
				return JSONServletTool.error("Process " + pcs + " not permitted action: " + action, 2);

			ObjectDB obj = null;
			ObjectContextWeb ctx = new ObjectContextWeb();
			try
			{
				// Read context
				ctx.process = true;
				ctx.params = params;
				obj = ctx.readActivityContext(context, true);
				// A posted row that cannot be read stops here, before anything is saved.
				if (obj == null && ctx.getErrors() != null)
					return JSONServletTool.error("Process " + pcs + " validation fault: " + ctx.getErrors().get(0).message, 2);
			}
			catch(Exception e)
			{
				return JSONServletTool.error("Process " + pcs + " validation fault: " + e.getMessage(), 2);
			}

			// The chosen action travels to p.validate as the Next/Button data of the context.
			if(actionTran.length() > 0)
				context.addDataFile("Next", "Button", actionTran);
			else
				context.removeDataFile("Next", "Button");

			// Form errors from reading the context are returned before the process is validated.
			List<ObjectContext.FormMessage> err = ctx.getErrors();
			Message m = err == null ? p.validate(context, obj) : new Message();
			for(int i = 0; err != null && i < err.size(); i++)
				m.raiseError(err.get(i).message);
			if(m.isOk())
			{
				context = (ActivityFile)m.get("Activity");
				if(context != null)
				{
					// Validation can move to an activity of another process instance, so the
					// process is taken from the new activity.
					a       = context.getActivity();
					p       = a.getProcessus();
					step    = a.getStep();
					pid     = a.getProcessus().getPID();
					pcs     = p.getName();

		            // Activities of type 'E' are neither locked nor displayed; the flow falls
		            // through to the terminated response.
		            if(a.getType() != 'E')
					{
						aid = context.getAID();
						// If the lock fails, the context returned by validation is still
						// displayed.
						m = p.lock(a, aid);
						if(m.isOk())
							context = (ActivityFile)m.get("Activity");

						if(context != null)
						{
							obj = this.getActivityObject(p, context, params);
							return this.response(p, context, road, obj);
						}
					}
		        }
			}
			else if(m.getErrors() != null)
			{
				List<String> v = m.getErrors();
				return JSONServletTool.errors(v.toArray(new String[v.size()]), 2);
			}

			return this.terminated((String)m.get("Forward"));
		}
	}

	/**
	 * Cancel step
	 * @param pcs process name
	 * @param pid process id
	 * @param step activity step
	 * @param aid activity instance id
	 * @param road full road mode
	 * @param params servlet parameters
	 * @return activity data response
	 */
	public String cancel(String pcs, String pid, String step, String aid, boolean road, ServletParameters params)
	{
		Processus p = null;
		try
		{
			p = this.getProcessus(pcs, pid);
		}
		catch(Exception e)
		{
			return JSONServletTool.error(e.getMessage(), 2);
		}
		synchronized(p)
		{
			Activity a = p.getActivity(step);
			Message m = p.cancel(a, aid);
			if(m.isOk())
			{
				ActivityFile context = (ActivityFile)m.get("Activity");
				if(context != null)
				{
					a       = context.getActivity();
					p       = a.getProcessus();
					step    = a.getStep();
					pid     = a.getProcessus().getPID();
					pcs     = p.getName();

					// Lock the task
					if(a.getType() != 'E')
					{
						// Same follow-up as in validate: the next activity is locked, and if
						// locking fails it is shown as returned.
						aid = context.getAID();
						m = p.lock(a, aid);
						if(m.isOk())
							context = (ActivityFile)m.get("Activity");

						if(context != null)
						{
							ObjectDB obj = this.getActivityObject(p, context, params);
							return this.response(p, context, road, obj);
						}
					}
				}
			}
			else if(m.getErrors() != null)
			{
				List<String> v = m.getErrors();
				return JSONServletTool.errors(v.toArray(new String[v.size()]), 2);
			}

			return this.terminated((String)m.get("Forward"));
		}
	}

	/**
	 * Go back to reversible activity
	 * @param pcs process name
	 * @param pid process id
	 * @param step activity step
	 * @param aid activity instance id
	 * @param road full road mode
	 * @param params servlet parameters
	 * @return activity data response
	 */
	public String back(String pcs, String pid, String step, String aid, boolean road, ServletParameters params)
	{
		Processus p = null;
		try
		{
			p = this.getProcessus(pcs, pid);
		}
		catch(Exception e)
		{
			return JSONServletTool.error(e.getMessage(), 2);
		}
		synchronized(p)
		{
			Activity a = p.getActivity(step);
			// Only reversible activities can go back; other activities get an error and keep their
			// state.
			if(!a.isReversible())
				return JSONServletTool.error("Activity " + step + " not reversible", 2);

			ActivityFile context = p.getContext(a, aid);
			ActivityFile previous = p.getPreviousContext(context);

			// With no previous context, the current activity is simply redisplayed.
			if(previous != null)
			{
				// The order is unlock current, move backward, drop the last road step so the
				// screen-flow road matches, then lock the previous activity.
				p.unlock(a, aid);
				p.backward(context, previous);
				if(p.isScreenFlow() && p.getProcessRoad() != null)
					p.getProcessRoad().pop();

				previous = (ActivityFile)p.lock(previous.getActivity(), previous.getAID()).get("Activity");
			}
			else
				previous = context;

			ObjectDB obj = this.getActivityObject(p, previous, params);
			return this.response(p, previous, road, obj);
		}
	}
}
