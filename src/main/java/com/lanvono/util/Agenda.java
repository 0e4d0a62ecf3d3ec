package com.lanvono.util;

import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Agenda specification
 */
public class Agenda implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private StringIntern m_id = null;
	private StringIntern m_name = null;
	private ObjectDB m_object = null;
	private StringIntern m_dateField = null;
	private List<String> m_labelFields = null;
	private StringIntern m_durationField = null;
	private StringIntern m_groupField = null;
	private StringIntern m_userField = null;
	/**
	 * Seven flags, Monday first: index 0 is Monday and 6 is Sunday. setOpenDays keeps
	 * m_openDayCount in step.
	 */
	private boolean[] m_openDays = null;
	private int m_openDayCount = 0;
	/**
	 * Hours use HH:MM and the quantum is in minutes.
	 */
	private String m_startHour = "08:00";
	private String m_endHour = "20:30";
	private int m_quantum = 30;
	private boolean m_floating = false;
	private boolean m_enabled = true;
	private boolean m_navigable = false;

	/**
	 * Null until setCurrentDate is called. The date lists then fall back to today.
	 */
	private String m_currentDate = null;
	private String m_currentGroup = null;
	private String m_currentUser = null;
	
	public static final String DISP_WEEK = "WEEK";
	public static final String DISP_MONTH = "MONTH";
	private String m_disposition = DISP_WEEK;


	/**
	 * Constructor
	 * @param obj ObjectDB
	 * @param id Agenda ID
	 * @param name Agenda name
	 * @param days Open days
	 * @param flying Floating agenda?
	 * @param dateField Date field
	 * @param labelFields Name of label fields
	 * @param durationField Duration field
	 * @param userField User field
	 * @param groupField Group field
	 */
	public Agenda(ObjectDB obj, String id, String name, boolean[] days, boolean flying, String dateField, List<String> labelFields, String durationField, String userField, String groupField) {
		m_object = obj;
		m_id = StringIntern.get(id);
		m_name = StringIntern.get(name);
		m_dateField = StringIntern.get(dateField);
		m_durationField = StringIntern.get(durationField);
		m_userField = StringIntern.get(userField);
		m_groupField = StringIntern.get(groupField);
		m_floating = flying;
		m_labelFields = labelFields;
		
		m_disposition = DISP_WEEK;
		
		// days must be non-null here. setEnabled also needs an object with a grant, because it
		// declares the agenda action.
		setOpenDays(days);
		setEnabled(true);
	}

	/**
	 * Get agenda id
	 * @return id
	 */
	public String getId()
	{
		return StringIntern.getValue(m_id);
	}

	/**
	 * Get agenda name
	 * @return name
	 */
	public String getName()
	{
		return StringIntern.getValue(m_name);
	}

	/**
	 * Get date field name
	 * @return name of the field containing the agenda date
	 */
	public String getDateFieldName()
	{
		return StringIntern.getValue(m_dateField);
	}

	/**
	 * Get the duration field name
	 * @return name of the field containing the agenda element duration
	 */
	public String getDurationFieldName()
	{
		return StringIntern.getValue(m_durationField);
	}

	/**
	 * Get the label field names
	 * @return names of the field containing the agenda element name
	 */
	public List<String> getLabelFieldNames()
	{
		return m_labelFields;
	}
	
	/**
	 * Set the label field names
	 * @param labelFields names of the field containing the agenda element name
	 */
	public void setLabelFieldNames(List<String> labelFields)
	{
		m_labelFields = labelFields;
	}
	
	/**
	 * Tells whether the agenda is enabled
	 * @return true if enabled
	 */
	public boolean isEnabled()
	{
		return m_enabled;
	}

	/**
	 * Set agenda status
	 * @param enabled enabled?
	 */
	public void setEnabled(boolean enabled)
	{
		m_enabled = enabled;

		Grant g = m_object.getGrant();
		String name = "agenda_"+getName();
		// Re-declares the action agenda_<name> with the new enabled flag on every call, so
		// toggling the status updates that action.
		m_object.genAction(name, Action.ACTION_LIST, g.T("AGENDA"), "cal", 70, enabled, false, 0);
	}

	/**
	 * Get the user field name
	 * @return field name
	 */
	public String getUserFieldName()
	{
		return StringIntern.getValue(m_userField);
	}

	/**
	 * Get the group field name
	 * @return field name
	 */
	public String getGroupFieldName()
	{
		return StringIntern.getValue(m_groupField);
	}
	
	/**
	 * Get the current date
	 * @return current date
	 */
	public String getCurrentDate()
	{
		return m_currentDate;
	}
	
	/**
	 * Set the current date
	 * @param dt current date
	 */
	public void setCurrentDate(String dt)
	{
		if (dt==null)
			dt = Tool.getCurrentDate();
		m_currentDate = dt;
	}

	/**
	 * Get current group filter
	 * @return group filter
	 */
	public String getCurrentGroup()
	{
		return m_currentGroup;
	}

	/**
	 * Set current group filter
	 * @param group group filter
	 */
	public void setCurrentGroup(String group)
	{
		m_currentGroup = group;
	}

	/**
	 * Get current user filter
	 * @return user filter
	 */
	public String getCurrentUser()
	{
		return m_currentUser;
	}

	/**
	 * Set current user filter
	 * @param user user filter
	 */
	public void setCurrentUser(String user)
	{
		m_currentUser = user;
	}

	/**
	 * Get the agenda disposition (WEEK or MONTH)
	 * @return disposition
	 */
	public String getDisposition()
	{
		return m_disposition;
	}

	/**
	 * Set the agenda disposition (WEEK or MONTH)
	 * @param d disposition
	 */
	public void setDisposition(String d)
	{
		m_disposition = d;
	}

	/**
	 * Utility method to test weekly disposition
	 * @return weekly disposed?
	 */
	public boolean isWeekly()
	{
		return DISP_WEEK.equals(getDisposition());
	}

	/**
	 * Utility method to test monthly disposition
	 * @return monthly disposed?
	 */
	public boolean isMonthly()
	{
		return DISP_MONTH.equals(getDisposition());
	}

	/**
	 * Tells whether navigation arrows are displayed
	 * @return navigation arrows?
	 */
	public boolean isNavigable()
	{
		return m_navigable;
	}

	/**
	 * Set whether navigation arrows are to be displayed
	 * @param b navigation arrows?
	 */
	public void setNavigable(boolean b)
	{
		m_navigable = b;
	}

	/**
	 * Is a day open?
	 * @param date Day
	 * @return true if open
	 * @throws Exception if the date cannot be parsed
	 */
	public boolean isOpenDay(String date) throws Exception
	{
		return isOpenDay(Tool.getDateFormat().parse(date));
	}
	
	/**
	 * Is a day open?
	 * @param date Day
	 * @return true if open
	 */
	public boolean isOpenDay(Date date)
	{
		if (date==null)
			return false;
		Calendar c = new GregorianCalendar();
		c.setTime(date);
		// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday). Subtracting 2 gives Monday 0 through
		// Saturday 5 and Sunday -1, which is mapped to 6. Wednesday is 4, giving index 2.
		// m_openDays must hold 7 entries.
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 2; // 0 must be Monday
		return m_openDays[dayOfWeek<0?6:dayOfWeek];
	}

	/**
	 * Get the number of open days per week
	 * @return open day count
	 */
	public int getOpenDayCount()
	{
		return m_openDayCount;
	}

	/**
	 * Set open days
	 * @param days Open days (Monday first)
	 */
	public void setOpenDays(boolean[] days)
	{
		m_openDays = days;
		m_openDayCount = 0;
		for (int i = 0; i < days.length; i++)
			if (m_openDays[i])
				m_openDayCount++;
	}
	
	/**
	 * Test whether the agenda is floating or not
	 * @return true if floating
	 */
	public boolean isFloating()
	{
		return m_floating;
	}

	/**
	 * Test whether the agenda is fixed or not
	 * @return true if fixed
	 */
	public boolean isFixed()
	{
		return !m_floating;
	}

	/**
	 * Set whether the agenda is floating
	 * @param f true if floating
	 */
	public void setFloating(boolean f)
	{
		m_floating = f;
	}

	/**
	 * Set the start hour
	 * @param start start hour (in HH:MM format)
	 */
	public void setStartHour(String start)
	{
		m_startHour = start;
	}

	/**
	 * Get the start hour
	 * @return start hour (in HH:MM format)
	 */
	public String getStartHour()
	{
		return m_startHour;
	}

	/**
	 * Set the end hour
	 * @param end end hour (in HH:MM format)
	 */
	public void setEndHour(String end)
	{
		m_endHour = end;
	}

	/**
	 * Get the end hour
	 * @return end hour (in HH:MM format)
	 */
	public String getEndHour()
	{
		return m_endHour;
	}

	/**
	 * Set the quantum
	 * @param q quantum (number of minutes)
	 */
	public void setQuantum(int q)
	{
		m_quantum = q;
	}
	
	/**
	 * Get the quantum
	 * @return quantum (number of minutes)
	 */
	public int getQuantum()
	{
		return m_quantum;
	}
	
	/**
	 * Get the displayed days (based on the current date)
	 * @param d Ignored, the current date is used
	 * @return list of the displayed days
	 */
	public List<String> getDays(String d)
	{
		// The argument is ignored. A null current date makes getWeek or getMonth use today.
		return isWeekly() ? getWeek(getCurrentDate()) : getMonth(getCurrentDate());
	}

	/**
	 * Get the week containing a date
	 * @param d Date of any day in the week
	 * @return List&lt;String&gt; dateList a list of string containing the week days
	 */
	public List<String> getWeek(String d)
	{
		List<String> ret = new ArrayList<String>(7);
		try {
			if (d==null)
				d = Tool.getCurrentDate();
			Date date = Tool.getDateFormat().parse(d);
			Calendar c = new GregorianCalendar();
			c.setTime(date);
			// A fixed agenda backs up to Monday. A floating one starts on the given day. Seven
			// dates are returned, or an empty list if the date does not parse.
			if (!m_floating) {
				while(c.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY)
					c.add(Calendar.DAY_OF_MONTH,-1);
			}
			ret.add(Tool.getDateFormat().format(c.getTime()));
			for (int i=0; i<6; i++) {
				c.add(Calendar.DAY_OF_MONTH,1);
				ret.add(Tool.getDateFormat().format(c.getTime()));
			}
		} catch(Exception e) {
		}
		return ret;
	}

	/**
	 * Get the month containing a date
	 * @param d Date of any day in the month
	 * @return List&lt;String&gt; dateList a list of string containing the month days
	 */
	public List<String> getMonth(String d)
	{
		List<String> ret = new ArrayList<String>();
		try {
			if (d==null)
				d = Tool.getCurrentDate();
			// Keeps the first eight characters and sets the day part to "01". The date format is
			// expected to end with a two-digit day.
			if (!m_floating) // start at the first
				d = d.substring(0,8)+"01";

			// Date of the month
			Date date = Tool.getDateFormat().parse(d);
			Calendar c = new GregorianCalendar();
			c.setTime(date);
			int m = c.get(Calendar.MONTH);

			// Fill with days before
			while(c.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY)
				c.add(Calendar.DAY_OF_MONTH,-1);

			// Fill with days of the month
			String cur = Tool.getDateFormat().format(c.getTime());
			// Runs until both the given date is passed and the month has changed. The check relies
			// on the formatted strings sorting in date order.
			while (cur.compareTo(d)<=0 || c.get(Calendar.MONTH)==m) {
				ret.add(cur);
				c.add(Calendar.DAY_OF_MONTH,1);
				cur = Tool.getDateFormat().format(c.getTime());
			}
			// Completes the last week through Sunday, so a fixed month is always whole
			// Monday-to-Sunday weeks.
			while(c.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY) {
				ret.add(cur);
				c.add(Calendar.DAY_OF_MONTH,1);
				cur = Tool.getDateFormat().format(c.getTime());
			}

			// Fill with days after
			while (m_floating && ret.size()<5*7) {
				for (int j=0; j<7; j++) {
					ret.add(cur);
					c.add(Calendar.DAY_OF_MONTH,1);
					cur = Tool.getDateFormat().format(c.getTime());
				}
			}
		} catch(Exception e) {
		}
		return ret;
	}

	/**
	 * Get field logins
	 * @param object Business object
	 * @return login array
	 */
	public String[] getLogins(ObjectDB object)
	{
		ObjectField f = object.getField(getUserFieldName());
		String obj = f.getRefObjectName();
		ObjectDB o = object.getGrant().getAgendaObject(obj);
		o.resetFilters();
		List<String[]> v = o.search(false);
		// Returns null when the referenced object has no rows. Rows with an empty login are
		// skipped.
		if (!v.isEmpty()) {
			int k = o.getFieldIndex("usr_login");
			List<String> list = new ArrayList<String>();
			for (int i=0; i<v.size(); i++) {
				String l = v.get(i)[k];
				if (!Tool.isEmpty(l))
					list.add(l);
			}
			return list.toArray(new String[list.size()]);
		}
		return null;
	}

	/**
	 * Get field groups
	 * @param object Business object
	 * @return group array
	 */
	public String[] getGroups(ObjectDB object)
	{
		ObjectField f = object.getField(getGroupFieldName());
		String obj = f.getRefObjectName();
		ObjectDB o = object.getGrant().getAgendaObject(obj);
		o.resetFilters();
		List<String[]> v = o.search(false);
		if (!v.isEmpty()) {
			int k = o.getFieldIndex("grp_name");
			List<String> list = new ArrayList<String>();
			for (int i=0; i<v.size(); i++) {
				String g = v.get(i)[k];
				if (!Tool.isEmpty(g))
					list.add(g);
			}
			return list.toArray(new String[list.size()]);
		}
		return null;
	}

	/**
	 * Get data
	 * @param object Business object
	 * @param start Start date
	 * @param end End date
	 * @param login User login filter
	 * @param group Group name filter
	 * @param resetFilter Reset fields filters?
	 * @return data
	 */
	public List<String[]> getData(ObjectDB object, String start, String end, String login, String group, boolean resetFilter)
	{
		if (resetFilter)
			object.resetFilters();
		// Login and group filters go through the joined reference fields. The date bounds are
		// widened to cover whole days.
		if (!Tool.isEmpty(login))
			object.getInput(getUserFieldName()+".usr_login").setFilter(login);
		if (!Tool.isEmpty(group))
			object.getInput(getGroupFieldName()+".grp_name").setFilter(group);
		if (!Tool.isEmpty(start))
			object.getField(getDateFieldName()).setFilterDateMin(start+" 00:00:00");
		if (!Tool.isEmpty(end))
			object.getField(getDateFieldName()).setFilterDateMax(end+" 23:59:59");
		return object.search(false);
	}

	@Override
	public String toString()
	{
		return "AGENDA: name="+getName()+", date field name="+getDateFieldName();
	}

	/**
	 * Generate JSON description of the agenda
	 * @param obj Business object
	 * @return JSON agenda
	 */
	public String toJSON(ObjectDB obj)
	{
		StringBuilder json = new StringBuilder();
		json.append("{").append(JSONTool.jsonStringDeclaration("id", getId()));
		json.append(",").append(JSONTool.jsonStringDeclaration("name", getName()));
		json.append(",").append(JSONTool.jsonDeclaration("enabled", isEnabled()));
		json.append(",").append(JSONTool.jsonDeclaration("editable", obj.getGrant().accessUpdate(obj.getName())));
		
		ObjectField f = obj.getField(getDateFieldName(), false);
		if (f != null)
			json.append(",").append(JSONTool.jsonStringDeclaration("date", f.getFullInput().replace(".", "__")));
		
		List<String> labels = getLabelFieldNames();
		if (!Tool.isEmpty(labels)) {
			boolean comma = false;
			json.append(",\"labels\":[");
			for (int i=0; i<labels.size(); i++) {
				f = obj.getField(labels.get(i), false);
				if (f != null) {
					if (comma) json.append(","); else comma = true;
					json.append("\"").append(JSONTool.jsonString(f.getFullInput().replace(".", "__"))).append("\"");
				}
			}
			json.append("]");
		}
		
		if (!Tool.isEmpty(getDurationFieldName())) {
			f = obj.getField(getDurationFieldName(), false);
			if (f != null)
				json.append(",").append(JSONTool.jsonStringDeclaration("duration", f.getFullInput().replace(".", "__")));
		}
		
		if (!Tool.isEmpty(getUserFieldName())) {
			f = obj.getField(getUserFieldName(), false);
			if (f != null) {
				json.append(",").append(JSONTool.jsonStringDeclaration("user", f.getRefObjectName()));
				json.append(",").append(JSONTool.jsonStringDeclaration("userField", f.getFullInput().replace(".", "__")));
			}
		}
		
		if (!Tool.isEmpty(getGroupFieldName())) {
			f = obj.getField(getGroupFieldName(), false);
			if (f != null) {
				json.append(",").append(JSONTool.jsonStringDeclaration("group", f.getRefObjectName()));
				json.append(",").append(JSONTool.jsonStringDeclaration("groupField", f.getFullInput().replace(".", "__")));
			}
		}
		
		json.append(",").append(JSONTool.jsonStringDeclaration("display", getDisposition()));

		// hiddenDays uses Sunday=0 numbering. Monday-first index i becomes i+1 and Sunday (index
		// 6) becomes 0, so closed Saturday and Sunday give [0,6].
		if (m_openDays!=null && m_openDays.length==7) {
			boolean comma = false;
			json.append(",\"hiddenDays\":[");
			if (!m_openDays[6]) {
				comma = true;
				json.append(0);
			}
			for (int i=0; i<6; i++) {
				if (!m_openDays[i]) {
					if (comma) json.append(","); else comma = true;
					json.append(i+1);
				}
			}
			json.append("]");
		}
		
		json.append(",\"workingDays\":[1,2,3,4,5]");
		
		// Also uses Sunday=0 numbering. A fixed agenda always starts on Monday (1), a floating one
		// on today.
		int firstday = 1;
		if (isFloating()) {
			Calendar c = new GregorianCalendar();
			c.setTime(new Date());
			firstday = c.get(Calendar.DAY_OF_WEEK)-1;
		}
		json.append(",").append(JSONTool.jsonDeclaration("firstDay", firstday));
		
		json.append(",").append(JSONTool.jsonStringDeclaration("startTime", getStartHour()));
		json.append(",").append(JSONTool.jsonStringDeclaration("endTime", getEndHour()));
		json.append(",").append(JSONTool.jsonStringDeclaration("minTime", "00:00:00"));
		json.append(",").append(JSONTool.jsonStringDeclaration("maxTime", "24:00:00"));
		
		// The quantum in minutes is converted to seconds, so 30 becomes 1800. The same value is
		// used for both slot and snap.
		String duration = Tool.toTime(getQuantum()*60L);
		json.append(",").append(JSONTool.jsonStringDeclaration("slot", duration));
		json.append(",").append(JSONTool.jsonStringDeclaration("snap", duration));
		json.append(",").append(JSONTool.jsonDeclaration("quantum", getQuantum()));
		
		if (m_labelFields != null && Tool.isEmpty(labels))
			json.append(",\"labels\":").append(JSONTool.jsonStringArray(m_labelFields));
		
		return json.append("}").toString();
	}
}
