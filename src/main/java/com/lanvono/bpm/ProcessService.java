/*
 * Runs one named service method of a process on its own thread and keeps the string it returns.
 * The constructor captures the process, service name, context, parameters and grant, and names the
 * thread after the service. run calls invokeServiceMethod and stores the result. toJSONObject
 * describes the call.
 */
package com.lanvono.bpm;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.exceptions.MethodException;
import com.lanvono.util.tools.StringIntern;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessService extends Thread {
	private Processus	m_process						= null;
	private StringIntern	m_service = null;
	private List<DataFile>	m_param					= null;
	private String			m_return					= null;
	private ActivityFile	m_context					= null;
	private Grant			m_grant						= null;
	
	public String getReturn() {
		return m_return;
	}

	public ProcessService(Processus process, String service, ActivityFile context, List<DataFile> param, Grant grant) {
		super();
		AppLog.log("ICORED0001", getClass(), "AsynchService", "begin");
		m_process = process;
		m_service = StringIntern.get(service);
		m_param = param;
		m_context = context;
		m_grant = grant;
		// The thread name carries the service name, so log lines and thread dumps show which
		// service is running.
		this.setName("LanvonoBPMService-"+service);
		AppLog.log("ICORED0001", getClass(), "AsynchService", "end");
	}
	
	/**
	 * On MethodException the return stays null and the error is logged with the grant. Read
	 * getReturn after join, which makes the write from this thread visible.
	 */
	@Override
	public void run() {
		AppLog.log("ICORED0001", getClass(), "run", "begin");
		
		try {
			m_return = m_process.invokeServiceMethod(m_context, m_service.getValue(), m_param);
		} catch (MethodException e) {
			AppLog.log("ECORED0001", getClass(), "run", m_process.getClass().getName()+"."+m_service, e, m_grant);
		}
		
		AppLog.log("ICORED0001", getClass(), "run", "end");
	}

	/**
	 * Uses the context and iterates every parameter directly, so both must be non-null when this
	 * is called.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject()
				.put("service", m_service.toString())
		.put("context", m_context.toJSONObject());
		JSONArray ps = new JSONArray();
		for(DataFile param : m_param)
			ps.put(param.toJSONObject());
		json.put("params", ps);
		return json;
	}
	
	@Override
	public String toString() {
		return toJSONObject().toString();
	}
}
