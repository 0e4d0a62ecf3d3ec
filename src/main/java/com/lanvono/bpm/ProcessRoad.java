/*
 * Records the activity files a process has passed through as a stack, so the current path can be
 * shown as JSON or as a readable trail. push appends a step, pop drops the most recent one and
 * does nothing when empty, and getSteps iterates from the first pushed to the last.
 */
package com.lanvono.bpm;

import com.lanvono.util.tools.JSONTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Process road
 * To store the path of a process
 */
public class ProcessRoad implements Serializable {
	private static final long serialVersionUID = 1L;
	private ArrayList<ActivityFile>	m_road	= null;
	private	ProcessusCore				m_process			= null;

	//--------------------------------------------------
	// Constructors
	//--------------------------------------------------
	public ProcessRoad(ProcessusCore process) {
		m_road			= new ArrayList<ActivityFile>();
		m_process		= process;
	}
	
	//--------------------------------------------------
	// Public methods
	//--------------------------------------------------
	public void	push(ActivityFile context) {
		m_road.add(context);
	}

	public void	pop() {
		if(!m_road.isEmpty())
			m_road.remove(m_road.size()-1);
	}

	public Iterator<ActivityFile> getSteps() {
		return m_road.iterator();
	}
	
	/**
	 * Joins each step's JSONTool.activityData text with commas inside brackets; an empty road
	 * gives "[]".
	 */
	public String toJSON() {
		StringBuilder json = new StringBuilder();
		json.append("[");
		for(int i=0, l=m_road.size(); i<l; i++) {
			if(i>0) {
				json.append(",");
			}
			ActivityFile activityFile = m_road.get(i);
			json.append(JSONTool.activityData(activityFile.getProcessus(), activityFile, null));
		}
		json.append("]");
		return json.toString();
	}
	
	/**
	 * Starts from the process display and appends " > " plus each activity display, skipping null
	 * steps; e.g. process "Order" with steps "Check" and "Ship" gives "Order > Check > Ship".
	 */
	public String	getRailway() {
		String	railway	= m_process.getDisplay();
		for(int i=0, l=m_road.size(); i<l; i++) {
			ActivityFile	activityFile	= m_road.get(i);
			if(activityFile!=null) {
				railway += " > "+activityFile.getActivity().getDisplay();
			}
		}
		return railway;
	}
}
