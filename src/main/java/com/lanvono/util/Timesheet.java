package com.lanvono.util;

import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Timesheet manager
 */
public class Timesheet implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final char TYPE_DAY = 'D';
	public static final char TYPE_WEEK = 'W';
	public static final char TYPE_MONTH = 'M';

	/**
	 * Timesheet constructor
	 * @param objAssign Assignment object
	 * @param id Timesheet unique ID 
	 * @param name Timesheet unique and short name used in searches
	 * @param type Timesheet type
	 * @param flying Allocation outside timesheet period allowed to
	 * @param backward Backward input allowed (past)
	 * @param fieldResource1 Resource 1 field in assignment object
	 * @param fieldResource2 Resource 2 field in assignment object
	 * @param fieldWorkload Workload field in assignment object
	 * @param fieldBegin Begin date field in assignment object
	 * @param fieldEnd End date field in assignment object
	 * @param fieldStatus Status field in timesheet
	 * @param chart Enable timesheet chart
	 * @param gantt Enable Gantt chart
	 * @param inlineGantt Inline Gantt option (0=hidden, 1=inlined, 2=forward)
	 * @param dragX Enable horizontal drag in Gantt chart
	 * @param dragY Enable vertical drag in Gantt chart
	 * @param resizable Enable resize in Gantt chart
	 */
	public Timesheet(ObjectDB objAssign,
					 String id,
					 String name,
					 char type,
					 boolean flying,
					 boolean backward,
					 String fieldResource1,
					 String fieldResource2,
					 String fieldWorkload,
					 String fieldBegin,
					 String fieldEnd,
					 String fieldStatus,
					 boolean chart,
					 boolean gantt,
					 int inlineGantt,
					 boolean dragX,
					 boolean dragY,
					 boolean resizable)
	{
		m_id = StringIntern.get(id);
		m_name = StringIntern.get(name);
		m_type = type;
		m_flying = flying;
		m_backward = backward;
		m_chartEnabled = chart;
		m_ganttEnabled = gantt;
		m_showGanttInTimesheet = inlineGantt;
		m_ganttDragX = dragX;
		m_ganttDragY = dragY;
		m_ganttResizable = resizable;
		
		initObjects(objAssign.getGrant(),objAssign,fieldResource1,fieldResource2,fieldWorkload,fieldBegin,fieldEnd,fieldStatus);
	}

	private void initObjects(Grant g,
							 ObjectDB objAssign,
							 String fieldResource1,
					 		 String fieldResource2,
					 		 String fieldWorkload,
							 String fieldBegin,
							 String fieldEnd,
							 String fieldStatus)
	{
		// The assignment object is set before the actions are generated below, which need it and,
		// through getName, the name set in the constructor.
		m_assign = objAssign;
		
		// Assignment fields
		m_fieldResource1 = m_assign.getField(fieldResource1);
		m_fieldResource2 = m_assign.getField(fieldResource2);
		// Workload and date fields are optional and may be null; the two resource fields are
		// required.
		m_fieldWorkload = (fieldWorkload!=null?m_assign.getField(fieldWorkload,false):null);
		m_fieldBegin = (fieldBegin!=null?m_assign.getField(fieldBegin,false):null);
		m_fieldEnd = (fieldEnd!=null?m_assign.getField(fieldEnd,false):null);
		
		// Timesheet status field
		m_fieldStatus = StringIntern.getValue(fieldStatus);
		
		// Current start and end dates (used later to build current period)
		m_curStart = new ObjectField(ObjectField.TYPE_DATE,"start",null);
		m_curStart.setSize(10);
		m_curStart.setInput(m_curStart.getName());
		m_curEnd = new ObjectField(ObjectField.TYPE_DATE,"end",null);
		m_curEnd.setSize(10);
		m_curEnd.setInput(m_curEnd.getName());

		// Enable timesheet view, and Gantt view only when the assignment
		// object has both begin and end date fields
		setTimesheetEnabled(true);
		// The Gantt view needs both a begin and an end date field on the assignment object.
		setGanttEnabled(m_fieldBegin!=null && m_fieldEnd!=null);
	}

	/**
	 * Get resource 1 object
	 * @param g Grant
	 * @return Object
	 */
	public ObjectDB getObjectResource1(Grant g) { return g.getTmpObject(m_fieldResource1.getRefObjectName()); }

	/**
	 * Get resource 2 object
	 * @param g Grant
	 * @return Object
	 */
	public ObjectDB getObjectResource2(Grant g) { return g.getTmpObject(m_fieldResource2.getRefObjectName()); }

	/**
	 * Get this timesheet ID
	 * @return ID
	 */
	public String getId() { return StringIntern.getValue(m_id); } private StringIntern m_id = null;

	/**
	 * Get this timesheet name
	 * @return Name
	 */
	public String getName() { return StringIntern.getValue(m_name); } private StringIntern m_name = null;

	/**
	 * Get assignment object
	 * @return Object
	 */
	public ObjectDB getObjectAssign() { return m_assign; } private ObjectDB m_assign = null;

	/**
	 * Get timesheet object for the current grant
	 * @return Object
	 */
	public ObjectDB getObjectTimesheet() { return m_assign.getGrant().getMainObject(m_assign.getName()+getName()); }

	/**
	 * Get timesheet status field
	 * @return Field
	 */
	public ObjectField getFieldStatus() { return m_fieldStatus!=null ? getObjectTimesheet().getField(m_fieldStatus,false) : null; }
	private String m_fieldStatus = null;

	private ObjectField m_fieldResource1 = null;
	private ObjectField m_fieldResource2 = null;
	private ObjectField m_fieldWorkload = null;
	private ObjectField m_fieldBegin = null;
	private ObjectField m_fieldEnd = null;

	/**
	 * Get resource field 1
	 * @return Field
	 */
	public ObjectField getFieldResource1() { return m_fieldResource1; }

	/**
	 * Get resource field 2
	 * @return Field
	 */
	public ObjectField getFieldResource2() { return m_fieldResource2; }
	
	/**
	 * Get workload field
	 * @return Field
	 */
	public ObjectField getFieldWorkload() { return m_fieldWorkload; }

	/**
	 * Get begin date field
	 * @return Field
	 */
	public ObjectField getFieldBeginDate() { return m_fieldBegin; }

	/**
	 * Get end date field
	 * @return Field
	 */
	public ObjectField getFieldEndDate() { return m_fieldEnd; }

	/**
	 * Get type
	 * @return Type (D: day, W: week, M: month)
	 */
	public char getType() { return m_type; }

	/**
	 * Set type
	 * @param type Type
	 */
	public void setType(char type) {
		m_type = type;
	}
	private char m_type = TYPE_DAY;
	
	/**
	 * Is flying allowed (allocation can be entered outside the timesheet period)
	 */
	public boolean isFlying() { return m_flying; }

	/**
	 * Set flying
	 * @param f Flying allowed to
	 */
	public void setFlying(boolean f) { m_flying = f; }
	private boolean m_flying = false;
	
	/**
	 * Is backward input allowed
	 */
	public boolean isBackwardInputAllowed() { return m_backward; }

	/**
	 * Set backward
	 * @param b Backward input allowed to
	 */
	public void setBackward(boolean b) { m_backward = b; }
	private boolean m_backward = false;

	/**
	 * Is date part of allowed input period
	 * @param key Key (period date)
	 * @param assignId Assignment ID
	 * @param resId1 Resource 1 ID
	 * @param resId2 Resource 2 ID
	 * @return true if date is part of allowed input period
	 */
	public boolean isInputAllowed(String key, String assignId, String resId1, String resId2) {
		// The current key has the same format as the input keys (YYYY-MM-DD, the week key, or
		// YYYY-MM), so a zero-padded string compare orders them by date.
		String now = m_type==TYPE_DAY? Tool.getCurrentDate() : m_type==TYPE_WEEK? Tool.getCurrentWeek() : Tool.getCurrentDate().substring(0,7);
		return isBackwardInputAllowed() || key.compareTo(now)>=0;
	}
	
	/**
	 * Swap position of resource and input blocks
	 */
	public void swapResourceAndInput() { m_swapResourceAndInput = !m_swapResourceAndInput; }

	/**
	 * Is resource and input blocks swapped
	 * @return boolean
	 */
	public boolean isResourceAndInputSwapped() { return m_swapResourceAndInput; }
	private boolean m_swapResourceAndInput = false;

	/**
	 * Is timesheet view enabled
	 */
	public boolean isTimesheetEnabled() { return m_timesheetEnabled; }

	/**
	 * Enable/disble timesheet view
	 * @param b Enabled
	 */
	public void setTimesheetEnabled(boolean b) {
		m_timesheetEnabled = b;
		// The list action is only generated for panel instances of the assignment object.
		if(m_assign!=null && m_assign.isPanelInstance()) {
			String name = "tsheet_" + getName();
			Grant g = m_assign.getGrant();
			m_assign.genAction(name, Action.ACTION_LIST, g.T("TIMESHEET"), "timesheet", 30, b, false, Action.LIST_COUNT_NONE);
		}
	}
	private boolean m_timesheetEnabled = true;

	/**
	 * Is timesheet chart enabled
	 * @return boolean
	 */
	public boolean isChartEnabled() { return m_chartEnabled; }

	/**
	 * Enable/disble chart
	 * @param b Enabled
	 */
	public void setChartEnabled(boolean b) { m_chartEnabled = b; }
	private boolean m_chartEnabled = true;

	/**
	 * Is timesheet chart visible
	 * @return boolean
	 */
	public boolean isChartVisible() { return m_chartVisible; }

	/**
	 * Show/hide chart
	 * @param b visible
	 */
	public void setChartVisible(boolean b) { m_chartVisible = b; }
	private boolean m_chartVisible = true;

	/**
	 * Gantt inlined options
	 */
	public static final int GANTT_HIDDEN = 0;
	public static final int GANTT_INLINED = 1;
	public static final int GANTT_FORWARD = 2;

	/**
	 * Show Gantt chart inlined in presentation of Timesheet screen
	 * @return int parameters options ( 0 = hidden, 1 = inlined, 2=forward / not display for now)
	 */
	public int showGanttInTimesheet() { return m_showGanttInTimesheet; }

	/**
	 * Enable/disble inline Gantt
	 * @param option Inlined option (0=hidden, 1=inlined, 2 = forward => not display)
	 */
	public void setGanttInTimesheet(int option) { m_showGanttInTimesheet = option; }
	public int m_showGanttInTimesheet = GANTT_INLINED;
	
	/**
	 * Get input fields
	 * @return Field list
	 */
	public List<ObjectField> getInputFields() { return m_inputFields; }

	/**
	 * Get input field
	 * @param name Name
	 * @return Field
	 */
	public ObjectField getInputField(String name) {
		for(int i=0; i<m_inputFields.size(); i++) {
			ObjectField f = m_inputFields.get(i);
			if(name.equals(f.getName()))
				return f;
		}
		return null;
	}

	/**
	 * Add input field
	 * @param name Field name
	 * @param g Grant
	 */
	public void addInputField(String name, Grant g) {
		if(m_inputFields==null)
			m_inputFields = new ArrayList<ObjectField>();
		ObjectField input = g.getField(name,null,true);
		input.setInput(name);
		m_inputFields.add(input);
		// Shift flags are stored by input field position, so this index must match the field just
		// added.
		setShiftable(m_inputFields.size()-1, input.isCopiable());
		// The calc expression holds the workload factor, read back by getResourceWorkloadFactor. A
		// field without one starts at 1.0.
		if(input.getCalcExpr()==null || input.getCalcExpr().length()==0)
			input.setCalcExpr("1.0"); // Initial base ratio
	}
	private List<ObjectField> m_inputFields = null;

	/**
	 * Can shift field value
	 * @param fieldIndex Field input index
	 * @return canShift boolean
	 */
	public boolean canShiftField(int fieldIndex)
	{
		// Without any shift flags, no field is shiftable.
		return m_inputShift!=null && m_inputShift.get(fieldIndex);
	}

	/**
	 * Set field shiftable
	 * @param fieldIndex Field input index
	 * @param shift Field value is copied to shifted
	 */
	public void setShiftable(int fieldIndex, boolean shift)
	{
		if(m_inputShift==null)
			m_inputShift = new ArrayList<Boolean>();
		if(fieldIndex<m_inputShift.size())
			m_inputShift.set(fieldIndex, shift);
		else
			m_inputShift.add(shift);
	}
	private List<Boolean> m_inputShift = null;

	/**
	 * Set resource (charge) / workload factor
	 * @param name Resource input field name
	 * @param factor Workload factor
	 */
	public void setResourceWorkloadFactor(String name, double factor) { getInputField(name).setCalcExpr(String.valueOf(factor)); }

	/**
	 * Get resource (charge) / workload factor
	 * @param name Resource input field name
	 * @return Workload factor
	 */
	public double getResourceWorkloadFactor(String name) { return Double.parseDouble(getInputField(name).getCalcExpr()); }

	private String m_curId1 = null;
	private String m_curId2 = null;
	private List<TimesheetLine> m_curLines = null;
	private List<String[]> m_curPeriod = null;
	private ObjectField m_curStart = null;
	private ObjectField m_curEnd = null;
	
	/**
	 * Get current resource 1
	 * @return ID
	 */
	public String getCurrentResource1() { return m_curId1; }

	/**
	 * Set current resource 1
	 * @param id ID
	 */
	public void setCurrentResource1(String id) { m_curId1 = id; }

	/**
	 * Get current resource 2
	 * @return ID
	 */
	public String getCurrentResource2() { return m_curId2; }

	/**
	 * Set current resource 2
	 * @param id ID
	 */
	public void setCurrentResource2(String id) { m_curId2 = id; }

	/**
	 * Get current lines
	 * @return Lines
	 */
	public List<TimesheetLine> getCurrentLines() { return m_curLines; }

	/**
	 * Set current lines
	 * @param lines Lines
	 */
	public void setCurrentLines(List<TimesheetLine> lines) { m_curLines = lines; }

	/**
	 * Get current period
	 * @return Lines
	 */
	public List<String[]> getCurrentPeriod() { return m_curPeriod; }

	/**
	 * Set current period
	 * @param p Period
	 */
	public void setCurrentPeriod(List<String[]> p) { m_curPeriod = p; }

	/**
	 * Get current start date field
	 * @return Field
	 */
	public ObjectField getCurrentStartDate() { return m_curStart; }

	/**
	 * Get current end date field
	 * @return Field
	 */
	public ObjectField getCurrentEndDate() { return m_curEnd; }

	public static final int PERIOD_DAY_SIZE = 60;
	public static final int PERIOD_WEEK_SIZE = 60;
	public static final int PERIOD_MONTH_SIZE = 48;
	
	/**
	 * Build current period
	 * @param begin Begin date
	 * @param end End date
	 */
	public void buildCurrentPeriod(String begin, String end) {
		// The begin date falls back to the current start field, then to today. An end date that is
		// invalid or not after begin is dropped and replaced by the current end if that is valid.
		if(begin==null || !Tool.isDate(begin)) begin = (m_curStart!=null && Tool.isDate(m_curStart.getValue())) ? m_curStart.getValue() : Tool.getCurrentDate();
		if(end!=null && !Tool.isDate(end)) end = null;
		if(end!=null && begin.compareTo(end)>=0) end = null;
		if(end==null && m_curEnd!=null && Tool.isDate(m_curEnd.getValue())) end = m_curEnd.getValue();
		if(end==null) {
			if(m_type==TYPE_DAY) {
				// Daily : period based on month (ie: not flying) or max PERIOD_DAY_SIZE days
				int max = 0;
				if(!m_flying) {
					// Daily sheets that are not flying always show whole months; max counts the
					// month's days (2024-02 gives 29).
					begin = begin.substring(0,8)+"01"; // Start on the month's first day
					try {
						Calendar c = Calendar.getInstance();
						Date date = Tool.getDateFormat().parse(begin);
						c.setTime(date);
						int month = c.get(Calendar.MONTH);
						while(c.get(Calendar.MONTH)==month) { max++; c.add(Calendar.DAY_OF_MONTH, 1); }
					} catch(Exception e) {
						max = PERIOD_DAY_SIZE;
					}
				} else
					max = PERIOD_DAY_SIZE;
				m_curPeriod = new ArrayList<String[]>();
				genPeriod(begin,max,m_curPeriod,m_flying);
				m_curStart.setValue(begin);
				// The current end is set to the last generated date, so a later call without
				// arguments reuses this same range.
				m_curEnd.setValue(m_curPeriod.get(m_curPeriod.size()-1)[0]);
			} else if(m_type==TYPE_WEEK) {
				// Weekly : max PERIOD_WEEK_SIZE weeks
				m_curPeriod = new ArrayList<String[]>();
				genPeriod(begin, PERIOD_WEEK_SIZE, m_curPeriod, m_flying);
				m_curStart.setValue(begin);
				m_curEnd.setValue(m_curPeriod.get(m_curPeriod.size()-1)[0]);
			} else if(m_type==TYPE_MONTH) {
				// Monthly : max PERIOD_MONTH_SIZE months
				m_curPeriod = new ArrayList<String[]>();
				genPeriod(begin, PERIOD_MONTH_SIZE, m_curPeriod, m_flying);
				m_curStart.setValue(begin);
				m_curEnd.setValue(m_curPeriod.get(m_curPeriod.size()-1)[0]);
			}
		} else {
			int max = 0;
			if(m_type==TYPE_DAY)
				max = Tool.diffDate(begin,end)+1;
			if(m_type==TYPE_WEEK)
				max = Tool.diffWeek(begin,end)+1;
			else if(m_type==TYPE_MONTH)
				max = Tool.diffMonth(begin,end)+1;
			if(m_type==TYPE_DAY && max>PERIOD_DAY_SIZE)
				max = PERIOD_DAY_SIZE;
			else if(m_type==TYPE_WEEK && max>PERIOD_WEEK_SIZE)
				max = PERIOD_WEEK_SIZE;
			else if(m_type==TYPE_MONTH && max>PERIOD_MONTH_SIZE)
				max = PERIOD_MONTH_SIZE;
			m_curPeriod = new ArrayList<String[]>();
			genPeriod(begin,max,m_curPeriod,m_flying);
			m_curStart.setValue(begin);
			m_curEnd.setValue(m_curPeriod.get(m_curPeriod.size()-1)[0]);
		}
	}

	/**
	 * Build period
	 * @param begin Begin date
	 * @param end End date
	 * @return period
	 */
	public List<String[]> buildPeriod(String begin, String end) {
		if(begin!=null && end!=null) {
			// The day span is converted to periods: 20 days give 1+20/7 = 3 weeks or 1+20/31 = 1
			// month. The period is always generated as flying, so daily periods are not snapped to
			// whole months.
			int max = Tool.diffDate(begin,end)+1;
			if(m_type==TYPE_WEEK)
				max = 1 + (max/7);
			else if(m_type==TYPE_MONTH)
				max = 1 + (max/31);
			List<String[]> p = new ArrayList<String[]>();
			genPeriod(begin,max,p,true);
			return p;
		}
		return null;
	}
	
	private void genPeriod(String beginDate, int max, List<String[]> period, boolean flying) {
		// The list is cleared and filled with pairs {date, key}; for daily sheets the key is the
		// date itself. If parsing fails, the error is logged and the list may stay partly filled.
		period.clear();
		Calendar c = Calendar.getInstance();
		c.setLenient(false);
		if(beginDate==null) beginDate = Tool.getCurrentDate();
		try {
			if(m_type==TYPE_DAY) {
				if(!flying) {
					beginDate = beginDate.substring(0,8)+"01";
					Date date = Tool.getDateFormat().parse(beginDate);
					c.setTime(date);
					int month = c.get(Calendar.MONTH);
					String cur = Tool.getDateFormat().format(c.getTime());
					while(c.get(Calendar.MONTH)==month) {
						period.add(new String[]{cur, cur});
						c.add(Calendar.DAY_OF_MONTH, 1);
						cur = Tool.getDateFormat().format(c.getTime());
					}
				} else {
					Date date = Tool.getDateFormat().parse(beginDate);
					c.setTime(date);
					String cur = Tool.getDateFormat().format(c.getTime());
					// A max below 1 falls back to 31 days, 30 weeks or 36 months.
					if(max<1) max=31;
					for(int i=0; i<max; i++) {
						period.add(new String[]{cur, cur});
						c.add(Calendar.DAY_OF_MONTH, 1);
						cur = Tool.getDateFormat().format(c.getTime());
					}
				}
			} else if(m_type==TYPE_WEEK) {
				if(max<1) max=30;
				Date date = Tool.getDateFormat().parse(beginDate);
				c.setTime(date);
				// Weekly periods always start on the Monday on or before the begin date.
				while(c.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY)
					c.add(Calendar.DAY_OF_MONTH, -1);
				for(int i=0; i<max; i++) {
					String cur = Tool.getDateFormat().format(c.getTime());
					period.add(new String[]{cur, convertDateToKey(cur)});
					c.add(Calendar.DAY_OF_MONTH, 7);
				}
			} else if(m_type==TYPE_MONTH) {
				if(max<1) max=36;
				Date date = Tool.getDateFormat().parse(beginDate);
				c.setTime(date);
				for(int i=0; i<max; i++) {
					String cur = Tool.getDateFormat().format(c.getTime());
					period.add(new String[]{cur, convertDateToKey(cur)});
					c.add(Calendar.MONTH, 1);
				}
			}
		} catch(Exception e) {
			AppLog.error(getClass(), "buildPeriod", "Period error", e, null);
		}
	}
	
	/**
	 * Get current color for specified label
	 * @param label Label
	 * @return HEX color code
	 */
	public String getCurrentColor(String label) {
		// A null label shares the cache entry of the empty label. Colors are cached per label, so
		// one label keeps the same color.
		if(label==null) label = "";
		String color = m_colors.get(label);
		if(color==null) {
			color = Tool.getColor(label);
			m_colors.put(label, color);
		}
		return color;
	}

	/**
	 * Set current color for specified label
	 * @param label Label
	 * @param color HEX color code
	 */
	public void setCurrentColor(String label, String color) {
		if(label!=null && color!=null)
			m_colors.put(label, color);
	}

	private HashMap<String,String> m_colors = new HashMap<String,String>();
	
	/**
	 * Keeps assignments that overlap the window: the begin date is at most the window end and the
	 * end date at least the window start. Non-required date fields also accept null, i.e. an open
	 * bound.
	 */
	private void filterPeriod(ObjectField fieldBegin, ObjectField fieldEnd, String beginDate, String endDate) {
		if(fieldBegin!=null && endDate!=null) {
			if(fieldBegin.isRequired()) // a date and time field is bounded by the whole day
				fieldBegin.setFilterDateMax(fieldBegin.getType()==ObjectField.TYPE_DATETIME && endDate.length()==10 ? endDate+" 23:59:59" : endDate);
			else
				fieldBegin.setFilter("is null or <="+endDate);
		}
		if(fieldEnd!=null && beginDate!=null) {
			if(fieldEnd.isRequired())
				fieldEnd.setFilterDateMin(fieldEnd.getType()==ObjectField.TYPE_DATETIME && beginDate.length()==10 ? beginDate+" 00:00:00" : beginDate);
			else
				fieldEnd.setFilter("is null or >="+beginDate);
		}
	}
	
	/**
	 * Fit timesheet presentation period to assignments min/max dates
	 * @param params Search parameters
	 */
	public void fitPeriodToAssignments(Parameters params) {
		// Use the gantt instance of the assignment object to search the min and max dates
		ObjectDB assign = m_assign.getGrant().getObject("gantt_"+m_assign.getName(), m_assign.getName());
		// A field index of 0 is treated as "field not found", so the method does nothing without
		// both date fields.
		int d1 = m_fieldBegin!=null ? assign.getFieldIndex(m_fieldBegin.getName()) : 0;
		int d2 = m_fieldEnd!=null ? assign.getFieldIndex(m_fieldEnd.getName()) : 0;
		if(d1==0 || d2==0)
			return;

		String min = null, max = null;
		filterParams(assign,params);
		List<String[]> a = assign.search();
		for(int i=0; i<a.size(); i++) {
			String[] val = a.get(i);
			// Dates are compared as strings and empty values are skipped, so min and max are the
			// earliest begin and the latest end found.
			if(val[d1].length()>0 && (min==null || min.compareTo(val[d1])>0)) min = val[d1];
			if(val[d2].length()>0 && (max==null || max.compareTo(val[d2])<0)) max = val[d2];
		}
		m_curStart.setValue(min);
		m_curEnd.setValue(max);
		buildCurrentPeriod(null, null);
	}
	
	/**
	 * Get timesheet input begin and end date keys
	 * @return Period
	 */
	public String[] getInputMinMaxDates() {
		String min = null, max = null;
		// Side effect: this reloads the timesheet for the current period and replaces the current
		// lines.
		for(Map.Entry<String, TimesheetLine> entry: getTimesheet(false, false).entrySet()) {
			TimesheetLine line = entry.getValue();
			for(Map.Entry<String, String[]> entryLine : line.inputs.entrySet()) {
				String key = entryLine.getKey();
				String[] v = entryLine.getValue();
				for(int i=0; v!=null && i<v.length; i++) {
					try {
						if(Double.parseDouble(v[i])>0) {
							if(min==null || min.compareTo(key)>0) min = key;
							if(max==null || max.compareTo(key)<0) max = key;
						}
					} catch(Exception e) { /* Ignore */ }
				}
			}
		}
		return new String[]{min,max};
	}
	
	/**
	 * Fit timesheet presentation period to allocated period 
	 */
	public void fitPeriodToInputs() {
		String[] period = getInputMinMaxDates();
		m_curStart.setValue(convertKeyToDate(period[0]));
		m_curEnd.setValue(convertKeyToDate(period[1]));
		buildCurrentPeriod(null, null);
	}
	
	/**
	 * Get timesheet resources
	 * @param resetFilter Reset search filter on assignment object
	 * @param resourceId1 Resource 1 ID (if null return both resources 1 and 2)
	 * @param resourceId2 Resource 2 ID (if null return both resources 1 and 2)
	 * @param beginDate Begin date (if null return all periods)
	 * @param endDate End date (if null return all periods)
	 * @return Array of resources
	 */
	public List<String[]> getResources(boolean resetFilter, String resourceId1, String resourceId2, String beginDate, String endDate) {
		List<String[]> res = new ArrayList<String[]>();
		if(resetFilter) m_assign.resetFilters();
		int iRes = 0;
		ObjectDB res1 = getObjectResource1(m_assign.getGrant());
		ObjectDB res2 = getObjectResource2(m_assign.getGrant());
		// When one resource is given, the other resource's column is read from each assignment, so
		// the list holds the counterparts of the given resource.
		if(resourceId1!=null) {
			m_fieldResource1.setFilter(resourceId1);
			res2.resetFilters();
			iRes = m_fieldResource2.getIndex(m_assign);
		}
		if(resourceId2!=null) {
			m_fieldResource2.setFilter(resourceId2);
			res1.resetFilters();
			iRes = m_fieldResource1.getIndex(m_assign);
		}
		filterPeriod(m_fieldBegin, m_fieldEnd, beginDate, endDate);
		List<String[]> v = m_assign.search(false);
		for(int i=0; i<v.size(); i++) {
			String resId = v.get(i)[iRes];
			if(resourceId1==null && res1.select(resId))
				res.add(res1.getValues());
			if(resourceId2==null && res2.select(resId))
				res.add(res2.getValues());
		}
		return res;
	}

	/**
	 * Get timesheet tree
	 * @param resetFilter Reset search filter on assignment object
	 * @param inPeriod Synchronize inputs to display period
	 * @return Lines mapped on assignments ID
	 */
	public Map<String,TimesheetLine> getTimesheet(boolean resetFilter, boolean inPeriod) {
		//Timesheet screens results
		String fromKey = m_curPeriod.get(0)[1];
		String toKey = m_curPeriod.get(m_curPeriod.size()-1)[1];
		
		Map<String,TimesheetLine> lines = getTimesheet(m_assign, m_fieldResource1, m_fieldResource2, m_curId1, m_curId2, m_fieldBegin, m_fieldEnd, resetFilter, true, inPeriod ,fromKey, toKey ) ;
		setCurrentLines(toList(lines,true));
		return lines;
	}

	/**
	 * Get timesheet tree
	 * @param assign Assignment object (can be from gantt instance)
	 * @param r1 Resource filter field 1
	 * @param r2 Resource filter field 2
	 * @param resId1 Resource 1 filter (if null return both resources 1 and 2, % for all)
	 * @param resId2 Resource 2 filter (if null return both resources 1 and 2, % for all)
	 * @param d1 Begin date field (optional, needed if inPeriod true)
	 * @param d2 End date field (optional, needed if inPeriod true)
	 * @param resetFilter Reset search filter on assignment object
	 * @param loadLabel Load resource labels 
	 * @param inPeriod Filter inputs in period
	 * @param fromKey Period start key
	 * @param toKey Period end key
	 * @return Lines mapped on assignments ID
	 */
	public Map<String,TimesheetLine> getTimesheet(ObjectDB assign, ObjectField r1, ObjectField r2, String resId1, String resId2, ObjectField d1, ObjectField d2, boolean resetFilter, boolean loadLabel, boolean inPeriod, String fromKey, String toKey) {
		Map<String,TimesheetLine> lines = new HashMap<String,TimesheetLine>(); // By assignment ID
		// The caller's resource filters are saved here and put back at the end; "%" matches every
		// resource.
		String oldFilter1 = r1.getFilter();
		String oldFilter2 = r2.getFilter();
		if(resetFilter) assign.resetFilters();
		r1.setFilter(resId1!=null ? resId1 : "%");
		r2.setFilter(resId2!=null ? resId2 : "%");

		// Search assignments for resource filter
		List<String[]> a = assign.search(false);
		
		String[] values1 = null;
		String[] values2 = null;
		String label1 = null;
		String label2 = null;
		ObjectDB res1 = getObjectResource1(m_assign.getGrant());
		ObjectDB res2 = getObjectResource2(m_assign.getGrant());
		if(loadLabel && resId1!=null) {
			res1.resetFilters();
			if(res1.select(resId1)) {
				values1 = res1.getValues();
				label1 = res1.getUserKeyLabel(null);
			}
		}
		if(loadLabel && resId2!= null) {
			res2.resetFilters();
			if(res2.select(resId2)) {
				values2 = res2.getValues();
				label2 = res2.getUserKeyLabel(null);
			}
		}

		ObjectDB ts = getObjectTimesheet();
		ts.resetFilters();
		for(int i=0; i<a.size(); i++) {
			assign.setValues(a.get(i));
			String assId = assign.getRowId();
			String id1 = r1.getValue();
			String id2 = r2.getValue();
			// Empty date values are passed on as null, which means an open bound.
			String begin = d1!=null ? (d1.getValue().length()>0 ? d1.getValue() : null) : null;
			String end = d2!=null ? (d2.getValue().length()>0 ? d2.getValue() : null) : null;
			
			TimesheetLine line = lines.get(assId);
			if(line==null) {
				line = new TimesheetLine(assId, id1, id2, values1, values2, label1, label2);
				lines.put(assId, line);
			}
			line.setAssignPeriodKeys(begin,end);

			// Search timesheet for assignment filter
			ts.setFieldFilter("tsh_parent_id",assId);
			List<String[]> w = ts.search(false);
			for(int j=0; j<w.size(); j++) {
				ts.setValues(w.get(j));
				String year = ts.getFieldValue("tsh_year"); // YYYY
				// The line takes the status of the last record read for the assignment.
				line.status = ts.getStatus();
				for(int f=0; f<m_inputFields.size(); f++) {
					ObjectField field = ts.getField("tsh_input"+(f+1));
					if(field!=null) {
						String[] input = field.getValue().split(";");
						if(m_type==TYPE_DAY) {
							String month = ts.getFieldValue("tsh_month"); // MM
							for(int k=0; input!=null && k<input.length; k++) {
								int d = k+1;
								// The day number comes from the slot position: slot 0 is day 01 of
								// the record's month. Keys are zero-padded so that string order
								// matches date order.
								String day = year+"-"+month+"-"+(d<10?"0"+d:Integer.toString(d)); // Full DB key date YYYY-MM-DD
								// With inPeriod set, only keys between fromKey and toKey inclusive
								// are kept; a null bound is open.
								if(!inPeriod || ((fromKey==null || day.compareTo(fromKey)>=0) && (toKey==null || day.compareTo(toKey)<=0)))
									line.addValue(day, f, input[k], 1);
							}
						} else if(m_type==TYPE_WEEK) {
							for(int k=0; input!=null && k<input.length; k++) {
								int d = k+1;
								String week = year+"-"+(d<10?"0"+d:Integer.toString(d)); // Full DB key date YYYY-NN
								if(!inPeriod || ((fromKey==null || week.compareTo(fromKey)>=0) && (toKey==null || week.compareTo(toKey)<=0)))
									line.addValue(week, f, input[k], 1);
							}
						} else if(m_type==TYPE_MONTH) {
							for(int k=0; input!=null && k<input.length; k++) {
								int d = k+1;
								String month = year+"-"+(d<10?"0"+d:Integer.toString(d)); // Full DB key date YYYY-MM
								if(!inPeriod || ((fromKey==null || month.compareTo(fromKey)>=0) && (toKey==null || month.compareTo(toKey)<=0)))
									line.addValue(month, f, input[k], 1);
							}
						}
					}
				}
			}
		}
		r1.setFilter(oldFilter1);
		r2.setFilter(oldFilter2);
		return lines;
	}

	/**
	 * Save timesheet lines for current period
	 * @param lines Lines
	 * @param period Period
	 * @return Messages (errors or warnings)
	 */
	public List<String> save(List<TimesheetLine> lines, List<String[]> period) {
		List<String> msg = null;

		// Pre-save hook
		try {
			msg = getObjectTimesheet().preSaveTimesheet(this);
		} catch(Exception e) {
			AppLog.error(getClass(), "save", "preSaveTimesheet hook error", e, null);
		}
		
		// Save lines
		if(msg==null || msg.isEmpty() || Message.getErrors(msg)==null) {
			if(msg==null) msg = new ArrayList<String>();
			for(int i=0; i<lines.size(); i++)
				lines.get(i).save(period, msg);
		}
		
		// Post-save hook
		if(Message.getErrors(msg)==null) {
			try {
				getObjectTimesheet().postSaveTimesheet(this);
			} catch(Exception e) {
				AppLog.error(getClass(), "save", "postSaveTimesheet hook error", e, null);
			}
		}
		
		return msg;
	}
	
	/**
	 * Save timesheet current lines for current period
	 * @return List of error messages
	 */
	public List<String> save() {
		return save(m_curLines, m_curPeriod);
	}

	/**
	 * Timesheet line for an assignment
	 */
	public class TimesheetLine implements Serializable, Comparable<TimesheetLine> {
		private static final long serialVersionUID = 1L;

		public String assignId;
		public String resourceId1;
		public String resourceLabel1;
		public String[] resourceValues1;
		public String resourceId2;
		public String resourceLabel2;
		public String[] resourceValues2;
		public String status;
		public String beginKey;
		public String endKey;
		public double[] lineTotal;
		public HashMap<String,String[]> inputs = new HashMap<String,String[]>(); // [N]:DAY|WEEK|MONTH

		public TimesheetLine(String assignId, String resId1, String resId2) {
			this.assignId = assignId;
			this.resourceId1 = resId1;
			this.resourceId2 = resId2;
		}

		public TimesheetLine(String assignId, String resId1, String resId2, String[] values1, String[] values2, String label1, String label2) {
			this.assignId = assignId;
			this.resourceId1 = resId1;
			this.resourceValues1 = values1;
			this.resourceLabel1 = label1;
			this.resourceId2 = resId2;
			this.resourceValues2 = values2;
			this.resourceLabel2 = label2;
			
			ObjectDB res1 = getObjectResource1(m_assign.getGrant());
			ObjectDB res2 = getObjectResource2(m_assign.getGrant());

			if(values1==null) {
				res1.resetFilters();
				if(res1.select(resId1)) {
					resourceValues1 = res1.getValues();
					resourceLabel1 = res1.getUserKeyLabel(null);
				}
			}
			if(values2==null) {
				res2.resetFilters();
				if(res2.select(resId2)) {
					resourceValues2 = res2.getValues();
					resourceLabel2 = res2.getUserKeyLabel(null);
				}
			}
		}

		/**
		 * Set timesheet's assignment date keys
		 * @param begin Begin date
		 * @param end End date
		 */
		public void setAssignPeriodKeys(String begin, String end) {
			beginKey = convertDateToKey(begin);
			endKey = convertDateToKey(end);
		}

		/**
		 * Get min and max input keys
		 * @return Period
		 */
		public String[] getMinMaxInputKeys() {
			String min = null, max = null;
			for(Map.Entry<String, String[]> entry : inputs.entrySet()) {
				String key = entry.getKey();
				String[] v = entry.getValue();
				for(int i=0; v!=null && i<v.length; i++) {
					// Only positive values count. A non-numeric value throws NumberFormatException
					// here.
					if(v[i]!=null && v[i].length()>0 && Double.parseDouble(v[i])>0)	{
						if(min==null || min.compareTo(key)>0) min = key;
						if(max==null || max.compareTo(key)<0) max = key;
					}
				}
			}
			return new String[]{min,max};
		}
		
		@Override
		public int compareTo(TimesheetLine o) {
			// Lines with no begin key come first, then lines ordered by begin key. With both begin
			// keys missing, a missing end key comes last, then end keys in reverse order, then
			// resource labels ignoring case.
			if(o==null) return 1;

			if(beginKey==null && o.beginKey!=null)
				return -1;
			if(beginKey!=null && o.beginKey==null)
				return 1;
			if(beginKey!=null && o.beginKey!=null)
				return beginKey.compareTo(o.beginKey);
			
			if(endKey==null && o.endKey!=null)
				return 1;
			if(endKey!=null && o.endKey==null)
				return -1;
			if(endKey!=null && o.endKey!=null)
				return o.endKey.compareTo(endKey); // Reverse order
			
			int n1 = resourceLabel1.toLowerCase().compareTo(o.resourceLabel1.toLowerCase());
			if(n1==0) {
				return resourceLabel2.toLowerCase().compareTo(o.resourceLabel2.toLowerCase());
			} else
				return n1;
		}

		public void addValues(String key, String[] val, double factor) {
			for(int i=0; val!=null && i<val.length; i++)
				addValue(key,i,val[i],factor);
		}
		
		public void addValue(String key, int indexField, String val, double factor) {
			// Empty values are skipped. A non-numeric value adds 0 but still creates the key's
			// array.
			if(Tool.isEmpty(val))
				return;
			double d = 0;
			try {
				d = Double.parseDouble(val) * factor;
			} catch(Exception e) { /* Necessary */ }
			
			String[] v = inputs.get(key);
			if(v==null) {
				v = new String[m_inputFields.size()];
				inputs.put(key, v);
			}

			// Add value to existing value
			double a = 0;
			try {
				a = Double.parseDouble(v[indexField]);
			} catch(Exception e) { /* Necessary */ }

			ObjectField f = m_inputFields.get(indexField);
			// For fields of type 1 the sum is cast to long and the fraction is dropped: 1.5 plus 2
			// is stored as "3".
			if(f.getType()==ObjectField.TYPE_INT)
				v[indexField] = String.valueOf((long)(d+a));
			else
				v[indexField] = String.valueOf(d+a);
			
			// Update line total
			if(lineTotal==null)
				lineTotal = new double[m_inputFields.size()];
			// The line total only grows by values added through this method, not by values already
			// in the array.
			lineTotal[indexField] += d;
		}
		
		public void copyInputs(TimesheetLine line, double factor, String begin, String end) {
			if(line==null || line.inputs==null)
				return;
			
			String beginKey = convertDateToKey(begin);
			String endKey = convertDateToKey(end);
			
			for(Map.Entry<String, String[]> entry : line.inputs.entrySet()) {
				String key = entry.getKey();
				// Both bounds are inclusive and compared as keys; a null bound is open.
				if((beginKey==null || beginKey.compareTo(key)<=0) && (endKey==null || endKey.compareTo(key)>=0)) {
					String[] val = entry.getValue();
					addValues(key, val, factor);
				}
			}
		}

		/**
		 * Refactor allocations
		 * @param factor Ratio to apply
		 * @param begin Begin date to process
		 * @param end End date to process
		 */
		public void refactor(double factor, String begin, String end) {
			String beginKey = convertDateToKey(begin);
			String endKey = convertDateToKey(end);
			
			for(Map.Entry<String, String[]> entry : inputs.entrySet()) {
				String key = entry.getKey();
				if(!(beginKey==null || beginKey.compareTo(key)<=0) || !(endKey==null || endKey.compareTo(key)>=0))
					continue;
				String[] val = entry.getValue();
				for(int i=0; val!=null && i<val.length; i++) {
					double d = 0;
					try {
						// Empty or non-numeric slots in the range become 0 after scaling. For
						// fields of type 1 the result is cast to int.
						d = Double.parseDouble(val[i]) * factor;
					} catch(Exception e) { /* Necessary */ }
					ObjectField f = m_inputFields.get(i);
					if(f.getType()==ObjectField.TYPE_INT)
						val[i] = String.valueOf((int)d);
					else
						val[i] = String.valueOf(d);
				}
			}
		}
		
		/**
		 * Shift input values by specified number of days
		 * @param offset Offset days (can be negative)
		 * @return boolean shift done properly?
		 */
		public boolean shift(int offset){
			// The result is rebuilt into a new map because moved values can land on keys still to
			// be read; the source map is only read.
			HashMap<String,String[]> dest = new HashMap<String,String[]>();
			// clear Input fields that can be moved
			for(Map.Entry<String, String[]> entry: inputs.entrySet()){
				String key = entry.getKey();
				// shiftable fields are emptied, other fields keep their value
				String[] val = new String[m_inputFields.size()];
				
				for(int i=0; i < m_inputFields.size(); i++){
					// Shiftable fields become "" rather than null, so save clears their old slots
					// instead of falling back to the stored values. Every inputs array has one
					// slot per input field, as built in addValue.
					val[i] = canShiftField(i)?"":entry.getValue()[i];
				}
				
				dest.put(key,val);
			}
			// add Input fields that can be shifted
			for(Map.Entry<String, String[]> entry: inputs.entrySet()){
				
				String key1 = entry.getKey();
				
				String date1 = convertKeyToDate(key1);
				// Keys go through a date because the offset is in days. With daily keys and an
				// offset of 2, 2024-01-10 moves to 2024-01-12; weekly or monthly keys move to
				// whatever period contains the shifted date.
				String date2 = Tool.shiftDays(date1, offset);
				String key2 = convertDateToKey(date2);
				String[] val2 = dest.get(key2);
				if(val2 == null) val2 = new String[m_inputFields.size()];
				
				for(int i=0; i < m_inputFields.size(); i++){
					// Non-shiftable values already at the destination key stay; only the shiftable
					// slots are overwritten.
					if(canShiftField(i)) val2[i] = entry.getValue()[i];
				}
				
				dest.put(key2, val2);
			}
			
			inputs = dest;
		
			return true;
		}

		/**
		 * Save timesheet line
		 * @param period Period to save
		 * @param msg Message list
		 */
		public void save(List<String[]> period, List<String> msg) {
			List<String> h = new ArrayList<String>();
			for(int i=0; i<period.size(); i++) {
				String year = period.get(i)[0].substring(0,4); // YYYY
				// One timesheet record holds a month of days for daily sheets, but a whole year
				// for weekly and monthly sheets, whose month key is always "00". For example, days
				// 2024-01-30 to 2024-02-02 save records 2024/01 and 2024/02.
				String key  = m_type==TYPE_DAY ? period.get(i)[0].substring(5,7) : "00"; // MM or always 0 if W or M
				String check = year+key;
				// A period usually spans many entries of the same record, so each year+month pair
				// is saved only once.
				if(!h.contains(check)) {
					save(year, key, msg);
					h.add(check);
				}
			}
		}

		/**
		 * Timesheet save period
		 * @param year Timesheet year to save
		 * @param key Timesheet month to save
		 * @param msg Message list
		 */
		private void save(String year, String key, List<String> msg) {
			ObjectDB ts = getObjectTimesheet();
			ts.resetFilters();
			ts.setFieldFilter("tsh_parent_id", assignId);
			ts.setFieldFilter("tsh_year", year);
			ts.setFieldFilter("tsh_month", key); // MM or always 0 if W or M
			
			List<String[]> v = ts.search(false);
			if(v.isEmpty()) { // New timesheet record
				ts.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				ts.setFieldValue("tsh_parent_id", assignId);
				ts.setFieldValue("tsh_year", year);
				ts.setFieldValue("tsh_month", key); // MM or always 0 if W or M
			} else
				ts.setValues(v.get(0));

			double total = 0;
			List<String[]> p = new ArrayList<String[]>();
			// Slot i of the stored string is later read back in getTimesheet as day, week or month
			// number i+1. So the generated list must start on the first day, week or month and be
			// as long as one record.
			if(m_type==TYPE_DAY)
				genPeriod(year+"-"+key+"-01", 0, p, false); // All days of the month
			else if(m_type==TYPE_WEEK)
				genPeriod(year+"-01-04", 52, p, false); // All weeks of the year (01-04 to be sure that it is the 1st week)
			else if(m_type==TYPE_MONTH)
				genPeriod(year+"-01-01", 12, p, false); // All months of the year (01-01 to be sure that it is the 1st month)
			
			boolean empty = true;
			for(int f=0; f<m_inputFields.size(); f++) {
				ObjectField field = ts.getField("tsh_input"+(f+1));
				ObjectField ftotal = ts.getField("tsh_total"+(f+1));
				if(field!=null && ftotal!=null) {
					String[] dbinput = field.getValue().split(";");
					total = 0;
					StringBuilder input = new StringBuilder();
					for(int i=0; i<p.size(); i++) {
						if(i>0) input.append(";");
						String val = null;
						try {
							String k = p.get(i)[1];
							// In-memory inputs take precedence. An empty string there still counts
							// as a value and clears the stored slot, while a missing key or array
							// keeps the value already in the database.
							val = inputs.get(k)[f];
						} catch(Exception e) { /* Ignore */ }
						if(val==null) {
							try {
								val = dbinput[i];
							} catch(Exception e) { /* Ignore */ }
						}
						try {
							if(val==null) val = "";
							double d = val.length()>0 ? Double.parseDouble(val) : 0;
							input.append(val);
							total += d;
							if(val.length()>0) empty = false;
						} catch(Exception e) {
							// A non-numeric value is reported and left out of the string; its ';'
							// separator is already written, so the later slots keep their
							// positions.
							msg.add(Message.formatError("ERR_NUMBER", val, null));
						}
					}
					field.setValue(input.toString());
					ftotal.setValue(total);
				}
			}
			
			// Update status when the timesheet has a status field
			ObjectField fstatus = getFieldStatus();
			if(fstatus!=null) fstatus.setValue(status);
			
			// Empty timesheet?
			if(fstatus==null && empty) { // Still need to save if status is filled even if no input
				if(!v.isEmpty()) ts.delete();
			} else {
				List<String> valid = ts.validate();
				// Only errors block the save; warnings from validate are not added to msg.
				if(valid!=null && !valid.isEmpty() && Message.getErrors(valid)!=null) {
					msg.addAll(valid);
				} else {
					String save = ts.save();
					if(save!=null && save.length()>0)
						msg.add(save);
				}
			}
		}

		@Override
		public String toString() {
			return "TimesheetLine: "+resourceLabel1+" / "+resourceLabel2+" / "+inputs;
		}
	}

	/**
	 * Shift timesheet for specified assignment
	 * @param assign Assignment object
	 * @param assignId Assignment ID
	 * @param resId1 Resource 1 ID
	 * @param resId2 Resource 2 ID
	 * @param oldBeginDate Old begin date
	 * @param newBeginDate New begin date
	 * @param oldEndDate Old end date
	 * @param newEndDate New end date
	 */
	public List<String> shiftTimesheet(ObjectDB assign, String assignId, String resId1, String resId2, String oldBeginDate, String newBeginDate, String oldEndDate, String newEndDate) {
		ObjectField r1 = assign.getField(m_fieldResource1.getName());
		ObjectField r2 = assign.getField(m_fieldResource2.getName());
		ObjectField d1 = m_fieldBegin!=null ? assign.getField(m_fieldBegin.getName()) : null;
		ObjectField d2 = m_fieldEnd!=null ? assign.getField(m_fieldEnd.getName()) : null;
		
		Map<String,TimesheetLine> lines = getTimesheet(assign, r1, r2, resId1, resId2, d1, d2, true, false, false, null, null);
		List<TimesheetLine> v = toList(lines, false);

		TimesheetLine master = null;
		for(int i=0; master==null && i<v.size(); i++) {
			TimesheetLine line = v.get(i);
			if(line.assignId.equals(assignId))
				master = line;
		}
		if(master==null)
			return null;
		
		int decal = 0;
		if(oldBeginDate!=null && newBeginDate!=null) {
			// The old begin date is snapped to the start of its week or month before diffing, so
			// the offset in days is measured from the period start.
			String start = convertKeyToDate(convertDateToKey(oldBeginDate));
			decal = Tool.diffDate(start, newBeginDate);
		} else if(oldEndDate!=null && newEndDate!=null) {
			String end = convertKeyToDate(convertDateToKey(oldEndDate));
			decal = Tool.diffDate(end, newEndDate);
		}
		ArrayList<String> msg = new ArrayList<String>();		//messages to output 

		if(decal!=0) {
			//save actual date interval
			String[] period = master.getMinMaxInputKeys();
			String min1 = convertKeyToDate(period[0]);
			String max1 = convertKeyToDate(period[1]);

			//shift each non empty entry in the master Object
			master.shift(decal);

			//check new date interval
			period = master.getMinMaxInputKeys();
			String min2 = convertKeyToDate(period[0]);
			String max2 = convertKeyToDate(period[1]);
			
			//push all modifications
			if(min1!=null && min2!=null && max1 !=null && max2!=null){
				// The save period covers both the old and the new input ranges, so slots vacated
				// by the shift are rewritten as well as the newly filled ones.
				List<String[]> p = buildPeriod(min1.compareTo(min2)<0?min1:min2,max1.compareTo(max2)>0?max1:max2);
				master.save(p,msg);
			}
		}

		return (!msg.isEmpty()) ? msg : null;
	}

	/**
	 * Merge timesheets for period intersection
	 * @param assign Assignment object
	 * @param assignId Master assignment ID
	 * @param resId1 Master resource 1 ID
	 * @param resId2 Master resource 2 ID
	 */
	public List<String> merge(ObjectDB assign, String assignId, String resId1, String resId2) {
		if(assign==null || assignId==null || assignId.length()==0)
			return null;
		
		ObjectField r1 = assign.getField(m_fieldResource1.getName());
		ObjectField r2 = assign.getField(m_fieldResource2.getName());
		ObjectField d1 = m_fieldBegin!=null ? assign.getField(m_fieldBegin.getName()) : null;
		ObjectField d2 = m_fieldEnd!=null ? assign.getField(m_fieldEnd.getName()) : null;

		Map<String,TimesheetLine> lines = getTimesheet(assign, r1, r2, resId1, resId2, d1, d2, true, false, false, null, null);
		// Fewer than two lines means there is nothing to merge.
		if(lines==null || lines.size()<2)
			return null; // No need to merge if there is only 0 or 1 lines!

		List<TimesheetLine> v = toList(lines, false);
		
		TimesheetLine master = null;
		for(int i=0; master==null && i<v.size(); i++) {
			TimesheetLine line = v.get(i);
			if(line.assignId.equals(assignId))
				master = line;
		}
		if(master==null)
			return null;

		ArrayList<String> msg = new ArrayList<String>();
		for(int i=0; i<v.size(); i++) {
			TimesheetLine line = v.get(i);
			if(line!=master) {
				// A line is merged into the master when dates cannot tell them apart (no date
				// fields, or the begin date is not part of the functional ID), when both are
				// open-ended, or when their key ranges overlap. Open ends are compared using only
				// the bound that is set.
				if(d1==null || d2==null || !d1.isFunctId() || (master.endKey==null && line.endKey==null) || (master.endKey==null && line.endKey!=null && master.beginKey.compareTo(line.endKey)<=0) || (master.endKey!=null && line.endKey==null && master.beginKey.compareTo(line.beginKey)<=0) || (master.beginKey.compareTo(line.endKey)<=0 && master.endKey.compareTo(line.beginKey)>=0)) {
					master.copyInputs(line, 1, null, null);
					
					// Recalculate dates (shrink)
					String[] period = master.getMinMaxInputKeys();
					String min = convertKeyToDate(period[0]);
					String max = convertKeyToDate(period[1]);
					
					// Push everything in timesheet and datebounds in assignment
					List<String[]> p = buildPeriod(min,max);
					master.save(p, msg);
					assign.resetFilters();
					if(assign.select(master.assignId)) {
						// Only dates already filled are replaced, so an open-ended assignment
						// stays open after the merge.
						if(d1!=null && d1.getValue().length()>0) d1.setValue(min==null ? "" : min);
						if(d2!=null && d2.getValue().length()>0) d2.setValue(max==null ? "" : max);
						String m = assign.update();
						if(m!=null && m.length()>0)	msg.add(m);
					}
					
					// The merged-in assignment is deleted once its inputs have been saved under
					// the master.
					if(assign.select(line.assignId)) {
						String m = assign.delete();
						if(m!=null && m.length()>0) msg.add(m);
					}
				}
			}
		}
		
		return msg.isEmpty() ? null : msg;
	}

	/**
	 * Reassign timesheet dates and charges to an other assignment
	 * @param assign Assignment object
	 * @param assignIdFrom Assignment ID from
	 * @param assignIdTo Assignment ID to
	 * @param resIdTo Assignment resource ID to
	 * @param resId1 Master resource 1 ID
	 * @param resId2 Master resource 2 ID
	 * @param factor Ratio to apply
	 * @param begin Begin date to reassign
	 * @param end End date to reassign
	 */
	public List<String> reassign(ObjectDB assign, String assignIdFrom, String assignIdTo, String resIdTo, String resId1, String resId2, double factor, String begin, String end) {
		// A factor of 0.0 moves nothing, so the method returns null before creating or touching
		// anything.
		if(assign==null || assignIdFrom==null || assignIdFrom.length()==0 || Double.doubleToRawLongBits(factor)==0L)
			return null;
		
		ObjectField r1 = assign.getField(m_fieldResource1.getName());
		ObjectField r2 = assign.getField(m_fieldResource2.getName());
		ObjectField d1 = m_fieldBegin!=null ? assign.getField(m_fieldBegin.getName()) : null;
		ObjectField d2 = m_fieldEnd!=null ? assign.getField(m_fieldEnd.getName()) : null;
		
		assign.resetFilters();

		// Check if assign to is not already created
		if(assignIdTo==null && assign.select(assignIdFrom)) {
			// With no target ID, the target is created as a copy of the source row under a new ID.
			// Only the resource opposite to the given one is changed: if resId1 is given, resource
			// 2 becomes resIdTo.
			assign.setRowId(ObjectField.DEFAULT_ROW_ID);
			if(resId1!=null) r2.setValue(resIdTo); // Set resource opposed to the one we're reassigning
			if(resId2!=null) r1.setValue(resIdTo);
			String m = assign.create();
			if(m!=null && m.length()>0)
				return new ArrayList<String>(Collections.singletonList(m));
			assignIdTo = assign.getRowId();
		}

		if("".equals(begin)) begin=null;
		if("".equals(end))end=null;
		String beginKey = convertDateToKey(begin);
		String endKey = convertDateToKey(end);
		Map<String,TimesheetLine> lines = getTimesheet(assign, r1, r2, resId1, resId2, d1, d2, true, false, false, beginKey, endKey);
		List<TimesheetLine> v = toList(lines, false);
		
		TimesheetLine source = null;
		TimesheetLine target = null;
		for(int i=0; (source==null || target==null) && i<v.size(); i++) {
			TimesheetLine line = v.get(i);
			if(line.assignId.equals(assignIdFrom))
				source = line;
			if(line.assignId.equals(assignIdTo))
				target = line;
		}
		
		if(source==null || target==null)
			return null;
		if(source==target)
			return null; // Same source and target!
		
		ArrayList<String> msg = new ArrayList<String>();

		// Copy inputs to target
		String[] period = source.getMinMaxInputKeys();
		String min = convertKeyToDate(period[0]);
		String max = convertKeyToDate(period[1]);

		List<String[]> p = buildPeriod(min,max);
		// A source with no positive input gives null bounds, and buildPeriod then returns null.
		if(p==null) return null;

		target.copyInputs(source, factor, begin, end);
		target.save(p,msg);
		
		// Delete source assignment on a full reassignment, otherwise refactor its timesheet
		if(Double.compare(factor, 1d)==0 && begin==null && end==null) {
			if(assign.select(source.assignId)) {
				String m = assign.delete();
				if(m!=null && m.length()>0) msg.add(m);
			}
		} else {
			source.refactor(1-factor, begin, end);
			source.save(p,msg);
		}
		
		return msg.isEmpty() ? null : msg;
	}

	/**
	 * Convert timesheet data map to vector
	 * @param lines Data lines
	 * @param sort Sort by date and resources
	 * @return Vector of lines
	 */
	@Deprecated
	public static Vector<TimesheetLine> toVector(Map<String,TimesheetLine> lines, boolean sort) {
		return new Vector<TimesheetLine>(toList(lines, sort));
	}

	/**
	 * Convert timesheet data map to list
	 * @param lines Data lines
	 * @param sort Sort by date and resources
	 */
	public static List<TimesheetLine> toList(Map<String,TimesheetLine> lines, boolean sort) {
		List<TimesheetLine> v = new ArrayList<TimesheetLine>();
		for(Map.Entry<String, TimesheetLine> entry: lines.entrySet())
			v.add(entry.getValue());
		// Without sorting, the order is the HashMap's, which is unspecified.
		if(sort)
			Collections.sort(v);
		return v;
	}
	
	/**
	 * Convert a date to a YYYY-xx key
	 * @param date Date to convert
	 * @return Key
	 */
	public String convertDateToKey(String date) {
		if(date==null) return null;
		
		if(m_type==TYPE_WEEK) {
			try {
				// Week keys count weeks from Monday. WEEK_OF_YEAR can report week 1 for late
				// December or week 52 or 53 for early January, so the year is moved to match, e.g. 30
				// December can map to week 01 of the next year.
				Calendar c = Calendar.getInstance(); 
				c.setFirstDayOfWeek(Calendar.MONDAY);
				Date d = Tool.getDateFormat().parse(date);
				c.setTime(d);
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int week = c.get(Calendar.WEEK_OF_YEAR);
				if(month==Calendar.DECEMBER && week==1) year++;
				if(month==Calendar.JANUARY && week>=52) year--;
				return year + "-" + (week<10?"0"+week:Integer.toString(week)); // YYYY-NN
			} catch(Exception e) {
				// An unparsable date is returned as is, so the caller gets a date string instead
				// of a key.
				return date;
			}
		} else if(m_type==TYPE_MONTH)
			return date.substring(0,7); // 'YYYY-MM'
		else
			return date;
	}

	/**
	 * Convert a YYYY-xx key to a date
	 * @param key Key (YYYY-xx)
	 * @return Date (YYYY-MM-DD)
	 */
	public String convertKeyToDate(String key) {
		if(key==null) return null;
		
		if(m_type==TYPE_WEEK) {
			try {
				int year = Integer.parseInt(key.substring(0, 4));
				Calendar c = Calendar.getInstance();
				Date d = Tool.getDateFormat().parse(year+"-01-01");
				c.setTime(d);
				while(c.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY) c.add(Calendar.DAY_OF_MONTH, -1); // Monday on or before January 1st
				int week = Integer.parseInt(key.substring(5, 7));
				c.setFirstDayOfWeek(Calendar.MONDAY);
				c.add(Calendar.DAY_OF_MONTH, (c.get(Calendar.WEEK_OF_YEAR)==1 ? week-1 : week)*7);
				return Tool.getDateFormat().format(c.getTime());
			} catch(Exception e) {
				return key;
			}
		} else if(m_type==TYPE_MONTH)
			return key+"-01";
		else
			return key;
	}

	/**
	 * Convert timesheet input string to array of monthly charges
	 * @param encodedInput Timesheet input string
	 * @return double[] array index is [0..11]->[1..12]
	 */
	public double[] convertInputToMonthCharges(String encodedInput) {
		if(Tool.isEmpty(encodedInput))
			return null;
		
		String[] input = encodedInput.split(";");
		if(m_type==TYPE_MONTH) {
			double[] d = new double[12];
			for(int i=0; i<input.length && i<12; i++)
				d[i] = Tool.isEmpty(input[i]) ? 0 : Double.parseDouble(input[i]);
			return d;
		} else if(m_type==TYPE_WEEK) {
			// Each week slot is split into three thirds spread over 156 cells (52 weeks × 3), and
			// each month then sums 13 consecutive cells (12 months × 13 = 156). With every week at
			// 3, month 1 gets weeks 1 to 4 in full plus a third of week 5: 13.
			double[] x = new double[13 * 12];
			for(int i=0; i<input.length && i<52; i++) {
				double d = Tool.isEmpty(input[i]) ? 0 : (Double.parseDouble(input[i])/3);
				// Calculate charge for 3 months [|a|b|c|]
				x[i*3+2] = d;
				x[i*3+1] = d;
				x[i*3+0] = d;
			}
			double[] d = new double[12];
			for(int i=0; i<12; i++) {
				d[i] = 0;
				for(int j=0; j<13; j++)
					d[i] += x[i*13+j];
			}
			return d;
		} else if(m_type==TYPE_DAY) {
			// Calculate total time: no way to calculate properly month charges!
			double[] d = new double[1];
			d[0] = 0;
			for(int i=0; i<input.length; i++)
				d[0] += Tool.isEmpty(input[i]) ? 0 : Double.parseDouble(input[i]);
			return d;
		}
		return null;
	}
	
	/**
	 * Filter parameters on the assignment object
	 * @param assign Assignment object
	 * @param params Parameters
	 */
	public void filterParams(ObjectDB assign, Parameters params){
		assign.resetFilters();
		if(params==null)
			return;
		
		Map<String,String[]> mp = params.getMultiParameters();
		if(Tool.isEmpty(mp))
			return;
		
		for(String p : mp.keySet()) {
			ObjectField f = assign.getField(p, false);
			if(f==null)
				continue;
			// A single-valued parameter takes precedence over the multi-valued one. Numeric fields
			// get unquoted values in the IN list; other fields get single-quoted ones.
			String single = params.getParameters().get(p);
			if(single!=null) {
				f.setFilter(single);
				continue;
			}
			String[] multi = mp.get(p);
			if(Tool.isEmpty(multi))
				continue;
			if(f.getType()==ObjectField.TYPE_ENUM_MULTI)
				f.setMultiFilter(multi);
			else {
				boolean integ = f.isNumeric();
				StringBuilder filter = new StringBuilder("in (");
				for(int i=0; i<multi.length; i++) {
					if(i>0) filter.append(",");
					if(integ)
						filter.append(Tool.toSQL(multi[i]));
					else
						filter.append("'").append(Tool.toSQL(multi[i])).append("'");
				}
				filter.append(")");
				f.setFilter(filter.toString());
			}
		}
	}
	
	//  --------------- GANTT -----------------
	/**
	 * Gantt JSON structure
	 * {
	 * 	data: GanttNode
	 * 	period: [ {day: //DATE Y-M-D, key} ]
	 * 	props: { object, inst, timesheet, dragX, dragY, resize }
	 * 	filters: { objectName: { title, fk, list: [ { ids, label, sel } ] } }
	 * }
	 * GanttNode: {
	 * 	obj: obj name
	 * 	id: row id
	 * 	label: label
	 * 	type: row type to distinguish groups
	 * 	children: [] list of GanttNode
	 * 	blocks: [ {
	 * 		id
	 * 		begin = block.beginKey
	 * 		end = block.endKey
	 * 		size = block.size in period "unity"
	 * 		offset = block.beginOffset in period "unity"
	 * 	} ]
	 * }
	**/
	public GanttNode getGanttData() { return m_gantt; } private GanttNode m_gantt = null;

	// Map of filters used to updated search result (Map<ObjectDB, LinkedHashMap<label,HashMap<id,ganttNode> with label and id of ganttNodes
	public Map<ObjectDB, LinkedHashMap<String ,HashMap<String, GanttNode>>> getGanttFilters(){
		// by default at least the Resource 2 !
		if(Tool.isEmpty(m_ganttFilters)){
			m_ganttFilters = new LinkedHashMap<ObjectDB, LinkedHashMap<String,HashMap<String,GanttNode>>>();
			m_ganttFilters.put(getObjectResource2(m_assign.getGrant()), new LinkedHashMap<String, HashMap<String,GanttNode>>());
		}
		return m_ganttFilters;
	}
	private LinkedHashMap<ObjectDB, LinkedHashMap<String ,HashMap<String, GanttNode>>> m_ganttFilters = null;
	
	/**
	 * Is Gantt Chart enabled
	 * @return enabled boolean
	 */
	public boolean isGanttEnabled(){ return m_ganttEnabled; };

	/**
	 * Enable or disable gantt view in panel
	 * @param b Enabled
	 */
	public void setGanttEnabled(boolean b){
		m_ganttEnabled = b;
		if(m_assign!=null && m_assign.isPanelInstance()) {
			Grant g = m_assign.getGrant();
			String name = "gantt_" + getName();
			m_assign.genAction(name, Action.ACTION_LIST, g.T("GANTT"), "gantt", 31, b , false, Action.LIST_COUNT_NONE);
		}
	}
	private boolean m_ganttEnabled = true;

	/**
	 * Is Gantt Chart visible in gantt chart object ?
	 * @return visible boolean
	 */
	public boolean isGanttVisible(){ return m_ganttVisible; };

	/**
	 * Show gantt chart in panel
	 * @param b Visible
	 */
	public void setGanttVisible(boolean b){ m_ganttVisible = b; };
	private boolean m_ganttVisible = true;

	/**
	 * Is Drag horizontal enable in gantt ?
	 * @return boolean
	 */
	public boolean isGanttDragXEnabled(){ return m_ganttDragX; };

	/**
	 * Enable drag of gantt block horizontally
	 * @param b Draggable
	 */
	public void enableGanttDragX(boolean b){ m_ganttDragX = b; };
	private boolean m_ganttDragX = true;

	/**
	 * Is Drag vertical enable in gantt ?
	 * @return boolean
	 */
	public boolean isGanttDragYEnabled(){ return m_ganttDragY; };

	/**
	 * Enable drag of gantt block vertically
	 * @param b Draggable
	 */
	public void enableGanttDragY(boolean b){ m_ganttDragY = b; };
	private boolean m_ganttDragY = true;

	/**
	 * Is Gantt resize enable ?
	 * @return boolean
	 */
	public boolean isGanttResizable(){ return m_ganttResizable; };

	/**
	 * Enable Start and end date resize in gantt block
	 * @param b Resizable
	 */
	public void enableGanttResizable(boolean b){ m_ganttResizable = b; };
	private boolean m_ganttResizable = true;

	/**
	 * Gantt block for assignment
	 */
	public class GanttBlock implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public String assignId;
		public String beginKey;
		public String endKey;
		public String beginDate;
		public String endDate;
		public String label;
		public String title;
		// Workload stuff
		public double workload;
		public double size = 0;
		public double ratio;
		public double unit;
		// position and offset compared to period / gantt chart
		public double beginOffset = 0;
		public double endOffset = 0;

		public GanttBlock(){
		}
		
		public GanttBlock(String assignId, String beginDate, String endDate, double workload, double unit) {
			this.assignId =assignId;
			this.beginDate = beginDate;
			this.endDate = endDate;
			this.workload = workload;
			this.unit = unit;
			init();
		}
		
		/**
		 * Init
		 */
		public void init(){
			beginKey = convertDateToKey(beginDate);
			endKey = convertDateToKey(endDate);
			
			// The window start and end are snapped to the start of their week or month, so offsets
			// line up with the period columns.
			String d1 = convertKeyToDate(convertDateToKey(getCurrentStartDate().getValue()));
			String d2 = convertKeyToDate(convertDateToKey(getCurrentEndDate().getValue()));
			
			// maxSize is the window length in days; 2024-01-01 to 2024-02-29 gives 59+1 = 60.
			int maxSize = Tool.diffDate(d1, d2) + 1;
			
			if(beginDate!=null && endDate!=null){
				size = Tool.diffDate(beginDate, endDate)+1;
				
				// Sizes and offsets are in period units and can be fractional: 14 days in a weekly
				// sheet give 2 weeks, and 14 days in a monthly sheet give 14/31.
				if(m_type==TYPE_WEEK)
					size /= 7;
				else if(m_type==TYPE_MONTH)
					size /= 31;
				
				beginOffset = Tool.diffDate(d1, beginDate);
				
				if(m_type==TYPE_WEEK)
					beginOffset /= 7;
				else if(m_type==TYPE_MONTH)
					beginOffset /= 31;
				
				endOffset = beginOffset + size;
				
				title = beginDate+" / "+endDate;
				
				// Ratio is workload over the full-time charge of the block's length. With workload
				// 10, size 20 days and unit 1, the ratio is 0.5 and the label is "10.0 (50%)".
				ratio = (Double.doubleToRawLongBits(size) == 0 || Double.doubleToRawLongBits(unit) == 0) ? 0 : ( workload / (size * unit) );
				label = workload > 0 ? workload +" ("+(int)(ratio*100)+"%)" : "";
				
			} else if (beginDate==null && endDate==null){
				// A block with no dates spans the whole window, plus one unit so that it reaches
				// the last column.
				size = maxSize;
				
				if(m_type==TYPE_WEEK)
					size /= 7;
				else if(m_type==TYPE_MONTH)
					size /= 31;
				
				size++;
				
				beginOffset = 0;
				endOffset = size;
				
				title = "... / ...";
				ratio = 0;	
				
				label = workload > 0 ? Double.toString(workload) : "";
				
			} else if (beginDate==null ){
				
				size = Tool.diffDate(d1, endDate)+1;
				
				// With only an end date, the block starts at the window start and its length is
				// clipped to 0..maxSize days before conversion.
				if(size<0) size = 0;
				if(size>maxSize) size = maxSize;
				
				if(m_type==TYPE_WEEK)
					size /= 7;
				else if(m_type==TYPE_MONTH)
					size /= 31;

				beginOffset = 0;
				endOffset = size;
				
				title = "... / "+endDate;
				ratio = 0;
				label = workload > 0 ? Double.toString(workload): "";
				
			} else if (endDate==null ){
				beginOffset = Tool.diffDate(d1, beginDate) ;
				endOffset = maxSize;
				
				if(m_type==TYPE_WEEK)
					beginOffset /= 7;
				else if(m_type==TYPE_MONTH)
					beginOffset /= 31;
				
				if(m_type==TYPE_WEEK)
					endOffset /= 7;
				else if(m_type==TYPE_MONTH)
					endOffset /= 31;
				
				// With only a begin date, the block runs to one unit past the window end.
				endOffset++;
				
				size = endOffset - beginOffset;

				title = beginDate+" / ...";
				ratio = 0;
				label = workload > 0 ? Double.toString(workload) : "";
			}
		}
	
		/**
		 * Update begin and endPeriod
		 * @param offset
		 * @param size
		 * @return messages error
		 */
		public List<String> update(double offset, double size, String resId1, String resId2){
			
			String oldBeginDate = beginDate;
			String oldEndDate = endDate;
			
				// Offset and size in period units are turned back into dates from the window
				// start. Only bounds that were already set are moved, so open ends stay open. The
				// end is the last day of the block: size counts its days (by 7 or 31), both ends in.
				if(m_type==TYPE_DAY){
					String start = getCurrentStartDate().getValue();
					if(beginDate!=null)
						beginDate = Tool.shiftDays(start, (int)offset);
					if(endDate!=null)
						endDate =  Tool.shiftDays(beginDate, (int)size - 1);
				} else if(m_type==TYPE_WEEK){
					String start = convertKeyToDate(convertDateToKey(getCurrentStartDate().getValue()));
					if(beginDate!=null)
						beginDate = Tool.shiftDays(start, (int)(offset*7));
					if(endDate!=null)
						endDate = Tool.shiftDays(beginDate, (int)(size*7) - 1);
				} else if(m_type==TYPE_MONTH){
					String start = convertKeyToDate(convertDateToKey(getCurrentStartDate().getValue()));
					if(beginDate!=null)
						beginDate = Tool.shiftMonths(start, (int)offset);
					if(endDate!=null)
						endDate = Tool.shiftDays(beginDate, (int)(size*31) - 1);	
				}
				
				init();
	
			// Update assignment object and timesheetLines 
			ObjectDB assign = m_assign.getGrant().getObject("gantt_"+m_assign.getName(), m_assign.getName());
			ObjectField r1 = assign.getField(m_fieldResource1.getName());
			ObjectField r2 = assign.getField(m_fieldResource2.getName());
			ObjectField d1 = m_fieldBegin!=null ? assign.getField(m_fieldBegin.getName()) : null;
			ObjectField d2 = m_fieldEnd!=null ? assign.getField(m_fieldEnd.getName()) : null;
			if(d1!=null && d2!=null){
				
				ArrayList<String> msg = new ArrayList<String>();
				
				assign.resetFilters();
				if(assign.select(assignId)) {
					if(resId1!=null) r1.setValue(resId1);
					if(resId2!=null) r2.setValue(resId2);
					
					d1.setValue(dayValue(d1, beginDate, oldBeginDate));
					d2.setValue(dayValue(d2, endDate, oldEndDate));
					
					// save procedure to check validate within upper objects
					List<String> valid = assign.validate();
					if(valid!=null && !valid.isEmpty() &&Message.getErrors(valid)!=null){
						msg.addAll(valid);
					} else {
						String save = assign.save();
						if(save!=null && save.length()>0){
							msg.add(save);
						}
					}
					
				}
				
				// The timesheet is shifted only when the assignment saved without errors and both
				// resources are known. The merge runs only when the shift produced no messages.
				if(Message.getErrors(msg)==null && resId1 != null && resId2!=null) {
					// Shift timesheet accordingly
					List<String> m = shiftTimesheet(assign,assignId,resId1,resId2,oldBeginDate,beginDate,oldEndDate,endDate);
					if(m!=null && !m.isEmpty())
						msg.addAll(m);
					else {
						m = merge(assign,assignId, resId1,resId2);
						if(m!=null && !m.isEmpty())
							msg.addAll(m);
					}
					
				}
				
				return msg.isEmpty() ? null : msg;
			}
			
			return null;
		}
		
		@Override
		public String toString(){
			return "GanttBlock: assignId="+assignId+", beginDate="+beginDate+", endDate="+endDate+", size="+size+", offset="+beginOffset+", workload="+workload;
		}
		
		public String toJSON(){
			return "{\"id\":\""+assignId+"\",\"begin\":"+(beginKey!=null ? ("\""+beginKey+"\"") : "null")+",\"end\":"+(endKey!=null ? ("\""+endKey+"\"") : "null")+",\"size\":"+size+",\"offset\":"+beginOffset+",\"workload\":"+workload+",\"label\":\""+label+"\",\"title\":\""+title+"\",\"changed\":false}";
		}
	}
	
	/**
	 * Timesheet tree Gantt node
	 */
	public class GanttNode implements Serializable {
		private static final long serialVersionUID = 1L;

		public int type;
		public ObjectDB object;
		public String id;
		public String label;
		public String fk;
		public GanttNode parent;
		public List<GanttNode> children;
		public List<GanttBlock> blocks;

		public GanttNode(ObjectDB object, String id, String label, int type, String fk) {
			this.object = object;
			this.id = id;
			this.label = label;
			this.type = type;
			this.fk = fk;
			storeFilter();
		}

		/**
		 * Add child node
		 * @param child Node
		 */
		public void addChild(GanttNode child) {
			child.parent = this;
			if(children==null)
				children = new ArrayList<GanttNode>();
			children.add(child);
		}

		/**
		 * Find child node, optionally recursively
		 * @param object Child object
		 * @param id Child ID
		 * @param recur Search recursively
		 * @return Child node
		 */
		public GanttNode findChild(String object, String id, boolean recur) {
			for(int i=0; id!=null && children!=null && i<children.size(); i++) {
				GanttNode n = children.get(i);
				if(object.equals(n.object.getName()) && id.equals(n.id))
					return n;
				if(recur) {
					GanttNode x = n.findChild(object, id, recur);
					if(x!=null) return x;
				}
			}
			return null;
		}
		
		/**
		 * Store tree information for timesheet filtering
		 */
		public void storeFilter() {
			// A node is registered as a filter only when it has an object and its fk names a field
			// of the assignment object; the root node never is.
			ObjectField f = fk!=null ? m_assign.getField(fk, false) : null;
			if(object!=null && f!=null) {
				LinkedHashMap<String,HashMap<String, GanttNode>> labels = getGanttFilters().get(object);
				if(labels==null) {
					labels = new LinkedHashMap<String,HashMap<String,GanttNode>>();
					getGanttFilters().put(object, labels);
				}
				HashMap<String, GanttNode> ids = labels.get(label);
				if(ids==null) {
					ids = new HashMap<String, GanttNode>();
					labels.put(label, ids);
				}
				ids.put(id, this);
			}
		}

		/**
		 * Define main assignment block
		 * @param block Main block
		 */
		public void setMainBlock(GanttBlock block) {
			if(blocks==null)
				blocks = new ArrayList<GanttBlock>();
			else
				blocks.clear();
			blocks.add(block);
		}
		
		/**
		 * Add block
		 * @param block Block
		 */
		public void addBlock(GanttBlock block) {
			if(blocks==null)
				blocks = new ArrayList<GanttBlock>();
			
			// Do not already exists
			for(int i=0; i < blocks.size(); i++)
				if(blocks.get(i).assignId.equals(block.assignId))
					return;
			
			blocks.add(block);

			// Update parent blocks
			GanttNode p = parent;
			// Every ancestor except the root keeps a summary main block covering its descendants.
			// The loop stops at the root because the root has no parent.
			while(p!=null && p.parent!=null) {
				GanttBlock main;
				if(p.blocks==null || p.blocks.isEmpty()) {
					main = new GanttBlock();
					p.setMainBlock(main);
					// "" marks a main block whose bounds are not set yet, so the first child block
					// sets them whatever its offsets are.
					main.beginDate = "";
					main.endDate = "";
				} else
					main = p.blocks.get(0);
				if("".equals(main.beginDate) || main.beginOffset>block.beginOffset) {
					main.beginKey = block.beginKey;
					main.beginDate = block.beginDate;
					main.beginOffset = block.beginOffset;
				}
				if("".equals(main.endDate) || main.endOffset<block.endOffset) {
					main.endKey = block.endKey;
					main.endDate = block.endDate;
					main.endOffset = block.endOffset;
				}
				main.size = main.endOffset - main.beginOffset;
				main.workload += block.workload;
				main.title = (main.beginDate!=null && main.endDate!=null) ? main.beginDate+" / "+main.endDate : (main.beginDate!=null) ? main.beginDate : main.endDate;
				main.label = String.valueOf(main.workload);
				// The summary block carries the ID of the last block added, not of a single
				// assignment.
				main.assignId = block.assignId; // Last added assignment
				p = p.parent;
			}
		}
		
		/**
		 * Update accordingly block periods if necessary:
		 * Our workload does not change, only the period changes => recalculate charge that is redistributed on the allocated period.
		 * @param offset
		 * @param size
		 * @return messages list
		 */
		public List<String> update(double offset, double size) {
			if(children==null || children.isEmpty())
				return null;
			
			if(blocks==null || blocks.isEmpty())
				return null;
			
			GanttBlock main = blocks.get(0);
			// A zero-size main block would give an infinite ratio, so nothing is scaled.
			if(Double.doubleToRawLongBits(main.size) == 0)
				return null; // Nothing to do...
			
			List<String> msg = new ArrayList<String>();
			
			// Calculate period offset ratio
			double ratio = size / main.size;
			for(int i=0; i<children.size(); i++) {
				GanttNode n = children.get(i);
				// Update child blocks
				for(int j=0; n.blocks!=null && j<n.blocks.size(); j++) {
					GanttBlock block =  n.blocks.get(j);
					// Child blocks keep their position relative to the main block, scaled by the
					// new size. With main size 10 at offset 1 resized to 20 at offset 5, a child
					// at offset 3 moves to 5+(3-1)*2 = 9 and its size doubles.
					double ofs = offset + (block.beginOffset - main.beginOffset) * ratio;
					List<String> m = block.update(ofs, block.size*ratio, id, n.id);
					if(m!=null && !m.isEmpty())
						msg.addAll(m);
				}
			}
			
			return msg.isEmpty() ? null : msg;
		}

		@Override
		public String toString() {
			return "GanttNode: object="+(object!=null?object.getName():null)+", id="+id+", label="+label+", children="+children+", blocks="+blocks;
		}

		public String toJSON() {
			StringBuilder json = new StringBuilder();
			json.
				append("{").
				append("\"obj\":\""+(object!=null?object.getName():null)+"\"").
				append(",\"id\":\""+id+"\"").
				append(",\"label\":\""+(label!=null?JSONTool.jsonString(label):null)+"\"").
				append(",\"type\":"+type).
				append(",\"children\":[");
			for(int i=0; children!=null && i<children.size(); i++) {
				if(i>0) json.append(",");
				json.append(children.get(i).toJSON());
			}
			json.append("]");
			json.append(",\"blocks\":[");
			for(int i=0; blocks!=null && i<blocks.size(); i++) {
				if(i>0) json.append(",");
				json.append(blocks.get(i).toJSON());
			}
			json.append("]");
			json.append("}");
			return json.toString();
		}
	}

	/**
	 * Build gantt data tree with period
	 * @param params Search parameters
	 * @return Gantt data in a GanttNode
	 */
	public GanttNode buildGanttData(Parameters params) {
		if(Tool.isEmpty(getCurrentPeriod()))
			buildCurrentPeriod(null, null); // Initialize period
		
		m_gantt = new GanttNode(null, null, null, 0, null);
		if(m_ganttFilters!=null)
			m_ganttFilters.clear();
		
		// Build timesheet tree based on the gantt instance of the assignment object
		ObjectDB assign = m_assign.getGrant().getObject("gantt_"+m_assign.getName(), m_assign.getName());
		ObjectField r1 = assign.getField(m_fieldResource1.getName());
		ObjectField r2 = assign.getField(m_fieldResource2.getName());
		ObjectField d1 = m_fieldBegin!=null ? assign.getField(m_fieldBegin.getName()) : null;
		ObjectField d2 = m_fieldEnd!=null ? assign.getField(m_fieldEnd.getName()) : null;
		ObjectField wl = m_fieldWorkload!=null ? assign.getField(m_fieldWorkload.getName()) : null;
		if(d1!=null && d2!=null) {
			assign.resetOrders();
			d1.setOrder(1); // Order by begin
			d2.setOrder(2); // Order by end
		}
		
		// Charge unit of a full time period
		double unit = 0;
		// The charge unit is the default of the first input field times its workload factor: a
		// default of 8 with factor 1.0 gives 8.
		try { unit = Double.parseDouble(getInputFields().get(0).getDefault()); } catch(Exception e) { /* ignore */ }
		unit *= getResourceWorkloadFactor(getInputFields().get(0).getName()); // Find the 'real' unit
		
		Map<String,String> labels = new HashMap<String,String>();
		String alias;
		String s1, s2;
		
		// Load assignments overlapping the selected period
		filterParams(assign,params);
		filterPeriod(d1,d2,getCurrentStartDate().getValue(),getCurrentEndDate().getValue());
		addBlocks(m_gantt,assign,labels,r1,r2,d1,d2,wl,unit);
		
		// Then load assignments lying outside the selected period
		filterParams(assign,params);
		alias = d1!=null ? (assign.getTableAlias(d1) + ".") : "t.";
		// Second pass: assignments starting after the window end or ending before the window
		// start. This search uses a custom search spec, which is reset to the default afterwards.
		s1 = d1!=null ? (Tool.isEmpty(getCurrentEndDate().getValue()) ? (alias+d1.getDBName()+" is null") : (alias+d1.getDBName()+">"+Grant.getSystemAdmin().getDBToDate(getCurrentEndDate().getValue()))) : null;
		alias = d2!=null ? (assign.getTableAlias(d2) + ".") : "t.";
		s2 = d2!=null ? (Tool.isEmpty(getCurrentStartDate().getValue()) ? (alias+d2.getDBName()+" is null") : (alias+d2.getDBName()+"<"+Grant.getSystemAdmin().getDBToDate(getCurrentStartDate().getValue()))) : null;
		if(s1!=null && s2!=null)
			assign.setSearchSpec(assign.getDefaultSearchSpec() + " and (" + s1 + " or " + s2 + ")");
		else if(s1!=null)
			assign.setSearchSpec(assign.getDefaultSearchSpec() + " and " + s1);
		else if(s2!=null)
			assign.setSearchSpec(assign.getDefaultSearchSpec() + " and " + s2);
		
		// ... only for the resources already in the tree
		for(int i=0; m_gantt.children!=null && i<m_gantt.children.size(); i++) {
			GanttNode data = m_gantt.children.get(i);
			r1.setFilter(data.id);
			for(int j=0; data.children!=null && j<data.children.size(); j++) {
				GanttNode child = data.children.get(j);
				r2.setFilter(child.id);
				addBlocks(m_gantt,assign,labels,r1,r2,d1,d2,wl,unit);
			}
		}

		// Reset object to its default search spec
		assign.setSearchSpec(assign.getDefaultSearchSpec());

		return m_gantt;
	}
	
	/**
	 * Add gantt blocks
	 * @param root Root node
	 * @param assign Assignment object
	 * @param labels Resource labels cache
	 * @param r1 Resource field 1
	 * @param r2 Resource field 2
	 * @param d1 Begin date
	 * @param d2 End date
	 * @param wl Workload field
	 * @param unit Charge unit
	 */
	private void addBlocks(GanttNode root, ObjectDB assign, Map<String,String> labels, ObjectField r1, ObjectField r2, ObjectField d1, ObjectField d2, ObjectField wl, double unit) {
		List<String[]> a = assign.search(false);
		for(int i=0; i<a.size(); i++) {
			assign.setValues(a.get(i));
			String assId = assign.getRowId();
			String id1 = r1.getValue();
			String id2 = r2.getValue();
			ObjectDB resc1 = getObjectResource1(m_assign.getGrant());
			ObjectDB resc2 = getObjectResource2(m_assign.getGrant());
			// Labels are cached per "object:id" so that each resource is selected only once per
			// build.
			String key1 = resc1.getName()+":"+id1;
			if(id1.length()>0 && !labels.containsKey(key1) && resc1.select(id1)) {
				String label1 = resc1.getUserKeyLabel(null);
				labels.put(key1, label1);
			}
			String key2 = resc2.getName()+":"+id2;
			if(id2.length()>0 && !labels.containsKey(key2) && resc2.select(id2)) {
				String label2 = resc2.getUserKeyLabel(null);
				labels.put(key2, label2);
			}
			String begin = d1!=null ? d1.getValue() : null;
			String end = d2!=null ? d2.getValue() : null;
			if(begin!=null && begin.length()==0)
				begin = null;
			if(end!=null && end.length()==0)
				end =null;
			double workload = 0;
			try { workload = wl!=null ? Double.parseDouble(wl.getValue()) : 0; } catch(Exception e) { /* ignore */ }
			GanttBlock block = new GanttBlock(assId, begin, end, workload, unit);
			GanttNode res1 = root.findChild(resc1.getName(), id1, true);
			if(res1==null) {
				res1 = new GanttNode(resc1,id1,labels.get(resc1.getName()+":"+id1),1,getFieldResource1().getName());
				prepareGanttHierarchy(assign.getGrant(),root,res1);
			}
			// Resource 1 nodes may sit deep under hierarchy parents, so they are searched
			// recursively. Resource 2 nodes are only looked for among the direct children of their
			// resource 1 node.
			GanttNode res2 = res1.findChild(resc2.getName(), id2, false);
			if(res2==null) {
				res2 = new GanttNode(resc2,id2,labels.getOrDefault(resc2.getName()+":"+id2, id2),2,getFieldResource2().getName());
				res1.addChild(res2);
			}
			res2.addBlock(block);
		}
	}

	/**
	 * Prepare hierarchy
	 * @param g Grant
	 * @param root Root node
	 * @param node Node
	 */
	private void prepareGanttHierarchy(Grant g, GanttNode root, GanttNode node) {
		if(node==null || node.object==null)
			return;
		
		List<ObjectField> pk = node.object.getFunctId();
		for(int i=0; pk!=null && i<pk.size(); i++) {
			ObjectField f = pk.get(i);
			// The first required foreign key among the functional ID fields decides the parent,
			// and the parent chain is built up recursively. If the parent row cannot be selected,
			// the node is not attached anywhere.
			if(f.isForeignKey() && f.isRequired()) {
				GanttNode p = root.findChild(f.getRefObjectName(), f.getValue(), true);
				if(p==null) {
					ObjectDB parent = g.getTmpObject(f.getRefObjectName());
					parent.resetFilters(); // DO NOT propagate user rights (filters)
					if(parent.select(f.getValue())) {
						p = new GanttNode(parent,f.getValue(),parent.getUserKeyLabel(null),0,f.getName());
						prepareGanttHierarchy(g,root,p);
					}
				}
				if(p!=null)
					p.addChild(node);
				return;
			}
		}

		root.addChild(node);
	}

	/**
	 * Get Gantt data in JSON format
	 * @param params Search parameters
	 * @return JSON
	 */
	public String ganttDataToJson(Parameters params) {
		buildGanttData(params);
		
		StringBuilder json = new StringBuilder();
		json.append("{");
		
		json.append("\"data\":").append(m_gantt.toJSON());

		json.append(",\"period\":[");
		for(int p=0; p<getCurrentPeriod().size(); p++) {
			if(p>0) json.append(",");
			String[] d = getCurrentPeriod().get(p);
			json.append("{\"day\":\""+d[0]+"\",\"key\":\""+d[1]+"\"}"); // 'YYYY-MM-DD' 'YYYY-xx'
		}
		json.append("]");
		
		// Properties
		json.append(",\"props\":{");
		json.append("\"object\":\""+m_assign.getName()+"\"");
		json.append(",\"inst\":\""+m_assign.getInstanceName()+"\"");
		json.append(",\"timesheet\":\""+getName()+"\"");
		json.append(",\"dragX\":"+m_ganttDragX);
		json.append(",\"dragY\":"+m_ganttDragY);
		json.append(",\"resize\":"+m_ganttResizable);
		json.append("}");
		
		// Mapped filters
		if(params!=null && "gantt".equals(params.getParameter("mode")) && !getGanttFilters().isEmpty()) { // Handle filters only for gantt and NOT timesheet view
			boolean first = true;
			json.append(",\"filters\":{");
			for(ObjectDB obj : getGanttFilters().keySet()) {
				LinkedHashMap<String,HashMap<String, GanttNode>> labels = getGanttFilters().get(obj); // For each object
				if(Tool.isEmpty(labels))
					continue;
				if(!first) json.append(",");
				first = false;
				GanttNode n = labels.values().iterator().next().values().iterator().next(); // get a node to retrieve fk
				json.append("\"").append(obj.getName()).append("\":{\"title\":\"").append(JSONTool.jsonString(obj.getDisplay())).append("\",\"fk\":\"").append(n.fk).append("\",\"list\":[");
				boolean comma = false;
				for(String label : labels.keySet()) { // Label contains IDs
					HashMap<String, GanttNode> ids = labels.get(label);
					if(Tool.isEmpty(ids))
						continue;
					if(comma) json.append(",");
					comma = true;
					// Check if one of the IDs is also within parameters...
					boolean sel = false;
					String listIds = "";
					for(String id : ids.keySet()) {
						n = ids.get(id); // Retrieve node from ids set
						String[] p = params.getParameters(n.fk); // Retrieve the IDs of our current lines for the current FK field
						for(int j=0; !sel && p!=null && j<p.length; j++)
							sel = n.id.equals(p[j]); // Check current node id against all lines ids...
						listIds += (listIds.length()>0?"|":"") + id;
					}
					json.append("{\"ids\":\"").append(listIds).append("\",\"label\":\"").append(JSONTool.jsonString(label)).append("\",\"sel\":").append(sel).append("}");
				}
				json.append("]}");
			}
			json.append("}");
		}
		
		json.append("}");

		return json.toString();
	}
	
	@Override
	public String toString() {
		return "TIMESHEET: name="+getName()+", assign="+m_assign;
	}

	/** A day of the period as the value of a date field, or of a date and time field with the time of day of its old value (midnight if none) */
	private static String dayValue(ObjectField f, String day, String old) {
		if (day==null) return "";
		if (f.getType()!=ObjectField.TYPE_DATETIME) return day;
		return day + (old!=null && old.length()>10 ? old.substring(10) : " 00:00:00");
	}
}
