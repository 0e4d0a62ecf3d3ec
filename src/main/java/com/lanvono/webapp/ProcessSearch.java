/*
 * Renders the search form for a process's activity records. After the same read-right and object
 * checks as the list page, it sets the process filter on the grant and passes the admin search
 * object to the page's search component. Submitting the form goes to the process list with
 * action=search and nav=new.
 */
package com.lanvono.webapp;

import com.lanvono.bpm.Processus;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.tools.ServletParameters;

import java.io.Serializable;

/**
 * Process search manager.
 */
public class ProcessSearch implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected HTMLPage m_html = null;

	public void init(HTMLPage p)
	{
		m_html = p;
	}

	public String display(String process, Navigator nav, ServletParameters params) throws Exception
	{
    	Grant g = m_html.getGrant();
		Processus p = g.getProcessus(process, null);
		if(p==null || !p.isReadGranted(g))
			return m_html.T("NOT_GRANTED");

		ObjectDB o = Grant.getAdmin(g).getObject("search_BPMActivityFile", "BPMActivityFile");
        if(o==null)
        	return m_html.T("NOT_GRANTED");

		// Display search
		g.setParameter("_FILTER_PROCESS_", process);

		// Null instead of a URL when the user may not start instances.
		String createURL = p.isNewGranted(g) ? HTMLTool.getProcessStartURL(process) : null;
    	String submitURL = HTMLTool.getProcessURL("list", process, "action=search&nav=new");
    	String searchURL = HTMLTool.getProcessURL("search", process, null);

    	return m_html.m_objSearch.display(o, nav, params, submitURL, createURL, searchURL);
	}
}
