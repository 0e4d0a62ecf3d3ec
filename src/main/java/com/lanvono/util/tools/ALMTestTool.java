package com.lanvono.util.tools;

import com.lanvono.util.Grant;
import com.lanvono.util.GrantData;
import com.lanvono.util.GroupDB;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * ALM test tool
 */
public class ALMTestTool implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Utility class: singleton
	 */
	public static final ALMTestTool INSTANCE = new ALMTestTool();

	/**
	 * Test status
	 */
	public static final String STATUS_RUNNING = "R";
	public static final String STATUS_OK = "T";
	public static final String STATUS_ERROR = "E";
	public static final String STATUS_ABANDON = "A";

	private static final String PARAM_TEST_RECORDING = "ALMTestRecorder_";
	private static final String PARAM_TEST_RUN = "ALMTestRun_";

	/**
	 * Go to test recorder mode
	 * @param g current grant
	 * @param caseId test-case row ID
	 */
	public static void startRecorder(Grant g, String caseId)
	{
		if (g == null || !g.isLoaded()) { return; }
		
		// TestCase is an inner class, so it needs an enclosing instance, and the shared singleton
		// provides it.
		TestCase tc = INSTANCE.new TestCase(caseId);
		// The test case is kept in the system admin grant under a key built from the session ID,
		// so each session has at most one recording and a new start replaces the previous one.
		Grant.getSystemAdmin().setParameter(PARAM_TEST_RECORDING + g.getSessionId(), tc); // Stored in system admin grant
	}
	public static void stopRecorder(Grant g)
	{
		if (g == null || !g.isLoaded()) { return; }
		
		Grant.getSystemAdmin().removeParameter(PARAM_TEST_RECORDING + g.getSessionId()); // Stored in system admin grant
	}
	public static TestCase getRecordingTestCase(Grant g)
	{
		if (g == null || !g.isLoaded()) { return null; }
		
		// Returns null when the session is not recording.
		return (TestCase) Grant.getSystemAdmin().getObjectParameter(PARAM_TEST_RECORDING + g.getSessionId()); // Stored in system admin grant
	}
	
	/**
	 * Create a test case with objects
	 * @param g current grant
	 * @param appId app ID
	 * @param name name
	 * @param desc description
	 * @param userId user ID
	 * @return new test row ID
	 * @throws Exception if cannot save
	 */
	public static String createTestCase(Grant g, String appId, String name, String desc, String userId) throws Exception
	{
		ObjectDB tc = g.getTmpObject("ALMTestCase");
		// The temporary object is shared within the grant, so its values are locked from reset to
		// save.
		synchronized(tc)
		{	
			// Resetting with the default row ID makes the following save insert a new row.
			tc.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			tc.setFieldValue("ALMTestCaseAppId", appId);
			tc.setFieldValue("ALMTestCaseName", name);
			tc.setFieldValue("ALMTestCaseDesc", desc);
			tc.setFieldValue("ALMTestCaseUserId", userId);
			tc.setFieldValue("ALMTestCaseRecorded", "1");
			// Only the first validation error is reported, as its translated code followed by any
			// additional message.
			List<String> err = Message.getErrors(tc.validate());
			if (!Tool.isEmpty(err))
			{
				String add = Message.getAdditionalMessage(err.get(0));
				String msg = g.T(Message.getCode(err.get(0))) + (add!=null ? ": "+add : "");
				throw new Exception(msg);
			}
			
			String msg = tc.save();
			// The save result may be null or a non-error message, and neither of them stops the
			// method.
			if (msg != null && Message.isError(msg)) 
			{
				msg = g.T(Message.getCode(msg));
				throw new Exception(msg);
			}
			
			return tc.getRowId();
		}
	}
	
	public static void deleteTestCase(Grant g, String testId)
	{
		ObjectDB tc = g.getTmpObject("ALMTestCase");
		synchronized(tc)
		{
			tc.resetFilters();
			if (tc.select(testId)) tc.delete();
		}
	}
	
	/**
	 * Register a step in the current test-case
	 * @param g current grant
	 * @param tc test-case
	 * @param p JSONified current params plus extension parameters
	 * @return new step or null
	 */
	public static Step registerStep(Grant g, TestCase tc, Parameters p)
	{
		if (g == null || tc == null || p == null) return null;
			
		// Steps that addStep skips return null here and are not stored.
		Step step = tc.addStep(p);
		// Skip current step
		if (step == null) return null;
		
		// Store new step in DB
		g.addAccessObject("ALMTestCaseStep");
		g.addAccessCreate("ALMTestCaseStep");
		g.addAccessUpdate("ALMTestCaseStep");
		
		ObjectDB o = g.getTmpObject("ALMTestCaseStep");
		synchronized(o)
		{
			o.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			o.setFieldValue("ALMTestStepCaseId", tc.caseId);
			o.setFieldValue("ALMTestStepNum", step.stepNum);
			o.setFieldValue("ALMTestStepName", "STEP "+step.stepNum);
			o.setFieldValue("ALMTestStepLocation", step.location);
			o.setFieldValue("ALMTestStepObject", step.object);
			o.setFieldValue("ALMTestStepAction", step.action);
			// Only the "parameters" sub-object is stored, and "{}" is stored when it is absent.
			JSONObject params = p.toJSONObject().optJSONObject("parameters");
			o.setFieldValue("ALMTestStepParams", params!=null ? params.toString() : "{}");
			String msg = o.save();
			if (!Tool.isEmpty(msg) && Message.isError(msg))
			{
				// If the save fails, the step keeps its in-memory place and is marked failed, but
				// it never gets a stepId.
				step.error("Error creating step: " + msg);
			}
			else
			{
				step.stepId = o.getRowId();
			}
		}
			
		return step;
	}
	
	/**
	 * Update current step screenshot
	 * @param g current grant
	 * @param testId test-case row ID
	 * @param stepNum step number
	 * @param screen screenshot as PNG binary
	 */
	public static void updateScreen(Grant g, String testId, String stepNum, byte[] screen)
	{
		if (Tool.isEmpty(screen)) return;
		
		// changeAccess returns the previous CRUD flags, and the finally block restores them even
		// if the search or the update throws.
		boolean[] crud = g.changeAccess("ALMTestCaseStep", true, true, true, true);
		try
		{
			ObjectDB step = g.getTmpObject("ALMTestCaseStep");
			step.resetFilters();
			step.setFieldFilter("ALMTestStepCaseId", testId);
			step.setFieldFilter("ALMTestStepNum", stepNum);
			List<String[]> v = step.search();
			if (!v.isEmpty())
			{
				// Only the first row that matches the case and the step number gets the
				// screenshot.
				step.setValues(v.get(0));
				step.getField("ALMTestStepScreen").setDocument(step, "screen.png", screen);
				step.update();
			}
		}
		finally { g.changeAccess("ALMTestCaseStep", crud); }
	}
	
	/**
	 * Register an event in the current step
	 * @param g current grant
	 * @param type event type
	 * @param target target selector
	 * @param form form selector
	 * @param value event value
	 * @param top event top window
	 * @param x pointer X
	 * @param y pointer Y
	 * @return new event or null if current test or current step is not defined
	 */
	public static Event addEvent(Grant g, String type, String target, String form, String value, boolean top, String x, String y)
	{
		TestCase tc = getRecordingTestCase(g);
		if (tc == null) return null;
		
		Step step = tc.getLastStep();
		if (step == null) return null;	

		Event e = null;
		// Locking on the grant orders events from the same session, so each update writes the
		// complete event list.
		synchronized(g)
		{
			e = step.addEvent(type, target, form, value, top, x, y);
			
			g.addAccessObject("ALMTestCaseStep");
			g.addAccessUpdate("ALMTestCaseStep");
			ObjectDB o = g.getTmpObject("ALMTestCaseStep");
			o.resetFilters();
			// If the step row was never saved, stepId is null and this select fails, so the event
			// stays in memory only.
			if (o.select(step.stepId))
			{
				// This writes the whole event list of the last step, with each event on its own
				// line.
				o.setFieldValue("ALMTestStepEvents", tc.getLastEvents());
				o.update();
			}
		}
		
		return e;
	}
	
	/**
	 * Change current grant profile to use ALM tester profile
	 * @param g current grant
	 * @param login impersonated login
	 */
	public static void changeProfile(Grant g, String login)
	{
		if (g == null) return;
		
		// The cache for the login is cleared so that the new grant loads fresh data for it.
		Grant.getSystemAdmin().clearCache(login);
		Grant runAs = new Grant();
		// The impersonated grant reuses the session ID and endpoint of the current grant.
		runAs.init(login, g.getSessionId(), g.getEndpoint(), null, null);
		
		GroupDB group = g.getGroup("ALM_TESTER");
		if (group != null)
		{
			// The original grant data is saved here so restoreProfile can put it back. When the
			// ALM_TESTER group is missing, nothing is saved.
			runAs.setParameter("ALMTesterGrant", g.getData());
			runAs.addAccessObject("ALMTestCase");
			runAs.addAccessObject("ALMTestCaseStep");
			// The tester group is added to the responsibilities, keyed by group name.
			runAs.getData().m_resp.put(group.getName(), group);
		}
		
		g.setData(runAs.getData());
	}
	
	/**
	 * Restore current grant profile
	 * @param g current grant
	 */
	public static void restoreProfile(Grant g)
	{
		if (g == null) return;
		
		GrantData data = (GrantData) g.getObjectParameter("ALMTesterGrant");
		// The parameter is removed before restoring, so a second call finds nothing and changes
		// nothing.
		g.removeParameter("ALMTesterGrant");
		if (data != null) g.setData(data);
	}
	
	/**
	 * Create and start a new test case run
	 * @param testCase test case
	 * @return test-case
	 */
	public static TestCase startRun(ObjectDB testCase)
	{
		if (testCase == null) return null;
		
		Grant g = testCase.getGrant();
		TestCase tc = INSTANCE.new TestCase(testCase.getRowId());
		// Only one run is kept per session, and starting a new run replaces the previous one.
		Grant.getSystemAdmin().setParameter(PARAM_TEST_RUN + g.getSessionId(), tc); // Stored in system admin grant
		
		if (testCase.getField("ALMTestCasePersistRun").getBoolean())
		{
			// The create right is granted only for this insert, and it is removed afterwards only
			// if the grant did not already have it.
			boolean bCreate = g.accessCreate("ALMTestCaseRun");
			if (!bCreate) g.addAccessCreate("ALMTestCaseRun");
			
			ObjectDB run = g.getTmpObject("ALMTestCaseRun");
			run.resetValues(true, ObjectField.DEFAULT_ROW_ID);
			run.setFieldValue("ALMTestRunCaseId", testCase.getRowId());
			run.setFieldValue("ALMTestRunUserId", testCase.getFieldValue("ALMTestCaseUserId"));
			
			String msg = run.create();
			// runId is set only on success. While it stays empty, run steps and stopRun do not
			// touch the database.
			if (Tool.isEmpty(msg) || !Message.isError(msg)) tc.runId = run.getRowId();
			
			if (!bCreate) g.delAccessCreate("ALMTestCaseRun");
		}
		
		return tc;
	}
	
	/**
	 * Stop current test run
	 * @param testCase test case
	 * @param status test end status (use STATUS_* constants)
	 */
	public static void stopRun(ObjectDB testCase, String status)
	{
		if (testCase == null) return;
		
		Grant g = testCase.getGrant();
		TestCase tc = getRun(g);
		if (tc == null) return;
			
		if (!Tool.isEmpty(tc.runId)) 
		{
			boolean bSelect = g.accessObject("ALMTestCaseRun");
			if (!bSelect) g.addAccessObject("ALMTestCaseRun");
			boolean bUpdate = g.accessUpdate("ALMTestCaseRun");
			if (!bUpdate) g.addAccessUpdate("ALMTestCaseRun");
			
			ObjectDB run = g.getTmpObject("ALMTestCaseRun");
			run.resetFilters();
			if (run.select(tc.runId))
			{
				String start = run.getFieldValue("ALMTestRunDate");
				// The duration runs from the stored run date to now, as computed by
				// Tool.diffDatetime.
				run.setFieldValue("ALMTestRunDuration", Tool.diffDatetime(start, Tool.getCurrentDateTime()));
				run.setFieldValue("ALMTestRunStatus", status);
				run.update();
			}
			
			if (!bSelect) g.delAccessObject("ALMTestCaseRun");
			if (!bUpdate) g.delAccessUpdate("ALMTestCaseRun");
		}

		// The in-memory run is released even when no run row was ever persisted.
		Grant.getSystemAdmin().removeParameter(PARAM_TEST_RUN + g.getSessionId()); // Stored in system admin grant
	}
	public static TestCase getRun(Grant g)
	{
		if (g == null) return null;
		return (TestCase) Grant.getSystemAdmin().getObjectParameter(PARAM_TEST_RUN + g.getSessionId()); // Stored in system admin grant
	}

	/**
	 * Add a step to the current test run
	 * @param g current grant
	 * @param tc test-case
	 * @param p current parameters
	 * @return new step or null
	 */
	public static Step addRunStep(Grant g, TestCase tc, Parameters p)
	{
		if (g == null || tc == null || p == null) return null;
		// The step is recorded in memory whether or not a run row exists.
		Step step = tc.addStep(p);
		if (step == null) return null;
		
		// Persist run step
		if (!Tool.isEmpty(tc.runId))
		{
			g.addAccessObject("ALMTestStepRun");
			g.addAccessCreate("ALMTestStepRun");
			g.addAccessUpdate("ALMTestStepRun");
			
			ObjectDB o = g.getTmpObject("ALMTestStepRun");
			synchronized(o)
			{
				o.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				o.setFieldValue("ALMTestStepRunId", tc.runId);
				o.setFieldValue("ALMTestStepRunNum", step.stepNum);
				o.setFieldValue("ALMTestStepRunLocation", step.location);
				o.setFieldValue("ALMTestStepRunObject", step.object);
				o.setFieldValue("ALMTestStepRunAction", step.action);
				JSONObject params = p.toJSONObject().optJSONObject("parameters");
				o.setFieldValue("ALMTestStepRunParams", params!=null ? params.toString() : "{}");
				String msg = o.save();
				if (!Tool.isEmpty(msg) && Message.isError(msg))
				{
					step.error("Error creating step: " + msg);
				}
				else
				{
					step.stepRunId = o.getRowId();
				}
			}
		}
			
		return step;
	}

	/** Test case definition */
	public class TestCase implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		/** Test case row ID */
		public String caseId;
		/** Run row ID */
		public String runId;
		/** Start time */
		public long begin;
		/** Run status */
		public String status;
		
		/** Steps */
		public List<Step> steps = new ArrayList<Step>();
		
		public TestCase(String caseId)
		{
			this.caseId = caseId;
			begin = (new Date()).getTime();
		}
		
		/** Append a step to the test */
		public Step addStep(Parameters params)
		{
			Step last = getLastStep();
			// Numbering starts at 1, and skipped steps use up no number.
			int num = last == null ? 1 : last.stepNum + 1;
			String location = params.getLocation();
			String action = params.getParameter("action");
			String object = params.getParameter("object");
			// Skip some steps
			if ("ALMTestCaseStep".equals(object)) return null; // Skip
			if (location.endsWith("main.jsp")) return null; // Skip
			// Auto guess object if not specified
			if (object == null) object = params.getParameter("extobject");
			if (object == null) object = params.getParameter("pcs");
			if (object == null) object = params.getParameter("view");
			Step step = new Step(this, num);
			step.location = location;
			step.params = params; 
			step.action = action;
			step.object = object;
			step.status = STATUS_RUNNING;
			step.message = null;
			steps.add(step);
			return step;
		}
		
		public Step getLastStep()
		{
			return Tool.isEmpty(steps) ? null : steps.get(steps.size() - 1);
		}
		
		public String getLastEvents()
		{
			Step last = getLastStep();
			// Returns "[]" when there are no steps yet.
			return last!=null ? last.jsonEvents("\n") : "[]";
		}		
		
		/** Dump for debug */
		public String toSting()
		{
			String s = "[TESTCASE caseId:"+caseId +", runId:"+runId +", status:"+status;
			if (!Tool.isEmpty(steps))
				for(int i=0; i<steps.size(); i++) s += ",\n"+steps.get(i).toString();
			return s +"]";
		}
	}
	
	/** Test step definition */
	public class Step implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		/** Test */
		public TestCase testCase;
		/** Step row ID */
		public String stepId, stepRunId;
		/** Step number */
		public int stepNum;
		/** Location */
		public String location;
		/** Edited object */
		public String object;			
		/** Edition action */
		public String action;			
		/** Edition parameters */
		public Parameters params;
		/** Events */
		public List<Event> events;
		/** Start time */
		public long begin;
		/** Step status */
		public String status;
		/** Status message */
		public String message;
		
		public Step(TestCase tc, int num)
		{
			testCase = tc;
			stepNum = num;
			begin = new Date().getTime();
		}
		
		/** Register the current event */
		public Event addEvent(String type, String target, String form, String value, boolean top, String x, String y)
		{
			if (events == null) events = new ArrayList<Event>();
			Event e = new Event(this, type, target, form, value, top, x, y);
			events.add(e);
			return e;
		}
		
		/** Get JSON representation if events */
		public String jsonEvents(String sep)
		{
			// A null or empty list gives "[]". For two events with sep "\n" the result is
			// "[\n{...},\n{...}\n]".
			if (Tool.isEmpty(events)) return "[]";
			if (sep == null) sep = "";
			StringBuilder json = new StringBuilder();
			json.append("[");
			for(int i=0; i<events.size(); i++) {
				if (i>0) json.append(",");
				json.append(sep).append(events.get(i).toJSON());
			}
			json.append(sep).append("]");
			return json.toString();
		}
		
		/** Make step fail */
		public void error(String msg)
		{
			status = STATUS_ERROR;
			message = msg;
		}
		/** Stop test */
		public void terminate(String msg)
		{
			status = STATUS_OK;
			message = msg;
		}
		
		/** Stop and release test no matter what the status is */
		public void abandon(String msg)
		{
			status = STATUS_ABANDON;
			message = msg;
		}
		
		/** Dump for debug */
		public String toSting()
		{
			String s = "[STEP stepId:"+stepId +", stepNum:"+stepNum +", stepRunId:"+stepRunId +", location:"+location +", object:"+object +", action:"+action +", status:"+status +", message:"+message +(params==null ? "" : ",\n"+params.toString());
			if (events != null)
				for(int i=0; i<events.size(); i++) s += ",\n"+events.get(i).toString();
			return s + "]";
		}
	}
	
	/** Event definition */
	public class Event implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/** Event step */
		public Step step;
		/** Event type */
		public String type;
		/** Event target */
		public String target;
		/** Event form */
		public String form;
		/** Event value */
		public String value;
		/** X */
		public int x;
		/** Y */
		public int y;
		/** Top */
		public boolean top;
		/** Time from test start */
		public long timecode;
		
		public Event(Step step, String type, String target, String form, String value, boolean top, String x, String y)
		{	
			this.step = step;
			this.type = type;
			this.target = target;
			this.form = form;
			this.value = value;
			this.top = top;
			// Coordinates default to -1 when the text is null or not an integer. toJSON and
			// toSting leave them out unless both are at least 0.
			this.y = -1;
			this.x = -1;
			try { this.x = Integer.parseInt(x); } catch(Exception e) { }
			try { this.y = Integer.parseInt(y); } catch(Exception e) { }
			// Milliseconds are counted from the start of the test case, not from the start of the
			// step.
			timecode = (new Date().getTime()) - step.testCase.begin;
		}
		
		public String toJSON()
		{
			return "{"+
				JSONTool.jsonStringDeclaration("type", type) + 
				(target==null ? "" : ", "+JSONTool.jsonStringDeclaration("target", target)) + 
				(form==null ? "" : ", "+JSONTool.jsonStringDeclaration("form", form)) + 
				(value==null ? "" : ", "+JSONTool.jsonStringDeclaration("value", value)) + 
				((x>=0 && y>=0) ? ", "+JSONTool.jsonDeclaration("x", x)+", "+JSONTool.jsonDeclaration("y", y) : "") + 
				", "+JSONTool.jsonDeclaration("top", top) + 
				", "+JSONTool.jsonDeclaration("ms", timecode) + 
				"}";
		}
		
		/** Dump for debug */
		public String toSting()
		{
			String s = "[EVENT type:"+type +", target:"+target +", form:"+form +", value:"+value; 
			if (x>=0 && y>=0) s+=", xy:"+x+","+y;
			s += ", top:"+top; 
			s += ", ms:"+timecode; 
			return s+"]";
		}
	}
}
