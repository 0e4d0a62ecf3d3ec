/*
 * Builds the HTML list page of a process's activity records and turns list actions into process
 * URLs or newly started instances. display checks the user's read right on the process, loads the
 * BPMActivityFile list object through the admin grant and sets the process filter on the grant. It
 * then either hands off to redirect, when a redirect parameter is present, or renders the list
 * with create, search and list URLs. activate creates an instance, sets its launcher parameters
 * and returns a query string locating the first activity, or an HTML table of errors. init must
 * run first, since every method reads m_html.
 */
package com.lanvono.webapp;

import com.lanvono.bpm.Activity;
import com.lanvono.bpm.ActivityFile;
import com.lanvono.bpm.Processus;
import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.tools.ServletParameters;

import java.io.Serializable;
import java.util.List;

/**
 * Process list manager.
 */
public class ProcessList implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Supplies the grant, translations and error formatting; null until init is called.
	 */
	protected HTMLPage m_html = null;

	public void init(HTMLPage p)
	{
		m_html = p;
	}

	public String display(String action, ServletParameters params, String process, Navigator nav) throws Exception
	{
    	Grant g = m_html.getGrant();
		Processus p = g.getProcessus(process, null);
		// A missing process and a missing read right both give the same translated NOT_GRANTED
		// text.
		if(p==null || !p.isReadGranted(g))
			return m_html.T("NOT_GRANTED");

		// The record list is read through the admin grant, so in this method the user's access is
		// checked only through the process read right above.
		ObjectDB o = Grant.getAdmin(g).getObject("list_BPMActivityFile", "BPMActivityFile");
        if(o==null)
        	return m_html.T("NOT_GRANTED");

		// Display list
		g.setParameter("_FILTER_PROCESS_", process);
		String redirect = params.getParameter("redirect");
    	// In this case row_id is used as the activity record id, and the result is a form URL or
    	// an empty string instead of a page.
    	if(redirect != null)
    		return this.redirect(action, p, o, params.getParameter("row_id"));

    	params.setParameter("nav", "add");
    	// An empty create URL is passed when the user may not start new instances.
    	String createURL = p.isNewGranted(g) ? HTMLTool.getProcessStartURL(process) : "";

    	String searchURL = HTMLTool.getProcessURL("search", process, null);
    	String listURL = HTMLTool.getProcessURL("list", process, null);

    	return ObjectList.display(action, params, o, nav, null, true, null, m_html, createURL, searchURL, listURL);
	}

	public String activate(String process, String object, String rowId)
	{
		Grant g = m_html.getGrant();
		Processus p = g.createProcessus(process);
		if(p==null)
			return null;

		String t = null;
		try
		{
			// For a process that is not multi-user and is started with no launcher object or row,
			// the current activity is resumed and no new instance is made.
			if(!p.isMultiUsers() && object==null && rowId==null)
			{
		    	ActivityFile af = p.getCurrentActivity();
		    	if(af != null)
					return "aid=" + af.getAID() + "&step=" + af.getActivity().getStep() + "&pid=" + p.getPID();
			}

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
			// On success with a first activity the result looks like "pid=12&aid=3&step=S1"; on
			// success without one, t stays null.
			if(m.isOk())
			{
				ActivityFile af = (ActivityFile)m.get("Activity");
				if(af != null)
					t = "pid=" + p.getPID() + "&aid=" + af.getAID() + "&step=" + af.getActivity().getStep();
			}
			else
			{
				// Each error becomes one translated table row and is also logged.
				t = "<table>";
				List<String> v = m.getErrors();
				for(int i=0; i<v.size(); i++)
				{
					String err = v.get(i);
					t += "<tr><td>"+m_html.error(m_html.T(err))+"</td></tr>";
                    AppLog.log("ECORED0001", getClass(), "activate", "Could not activate "+p.getName()+": "+err);
				}
				t += "</table>";
			}
		}
		catch(Exception e)
		{
			// Any exception gives null, the same result as a process that cannot be created.
			AppLog.log("ECORED0001", getClass(), "activate", "Could not start " + p.getName(), e);
			t = null;
		}

		return t;
	}

	public String redirect(String action, Processus p, ObjectDB acf, String aid)
	{
		// An aid that selects no record gives an empty string.
		if(!acf.select(aid))
			return "";

		Grant g = m_html.getGrant();
		String pcs, pid, step, owner; char status;
		pcs = p.getName();
		pid = acf.getFieldValue("acf_pcf_id");
		step = acf.getFieldValue("acf_activity_id.acy_step");
		status = acf.getFieldValue("acf_status").charAt(0);
		owner = acf.getFieldValue("acf_owner_id");

		Activity acy = p.getActivity(step);
		if(acy==null)
			return "";

		// Only "open" produces a URL. It reads by default, locks a waiting activity the user may
		// write, and opens a running one owned by the current user. For example, status
		// STATE_WAITING with the write right gives action=lock.
		if("open".equals(action))
		{
			action = "read";
			if(acy.isWriteGranted(g))
			{
				if(status==ActivityFile.STATE_WAITING)
					action = "lock";
				else if(status==ActivityFile.STATE_RUNNING && owner.equals(g.getUserUniqueId()))
					action = "open";
			}
			return HTMLTool.getProcessURL("form", pcs, "pid="+pid+"&step="+step+"&aid="+aid+"&action="+action);
		}

		return "";
	}
}
