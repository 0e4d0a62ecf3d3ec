/*
 * Renders an HTML agenda for an ObjectDB's records, either as a weekly grid of time slots or as a
 * monthly view split into three time blocks per day. display reads the request parameters and
 * stores the chosen date, group and user in the Agenda. getSelectbox then resolves the group and
 * user against the available lists and writes them back, and every later step reads them from the
 * Agenda. After that, display fetches the rows for the shown days, build places each row into a
 * per-day list of DayCell, and getAgendaTable with weekRows writes the table. The whole render
 * runs while holding the object's monitor, because it writes field values on that shared object.
 */
package com.lanvono.webapp;

import com.lanvono.util.Action;
import com.lanvono.util.Agenda;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.tools.ServletParameters;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * AGENDA LIST VIEW
 */
public class ObjectAgenda
{
	/** HTML page */
	protected HTMLPage m_html = null;
	/** Object */
	private ObjectDB m_object = null;
	/**
	 * Get the object
	 * @return the object
	 */
	public ObjectDB getObject()
	{
		return m_object;
	}
	/** Grant */
	private Grant m_grant = null;
	/**
	 * Get the grant of the current object
	 * @return the current grant
	 */
	public Grant getGrant()
	{
		return m_grant;
	}
	/** Agenda */
	private Agenda m_agenda = null;
	/**
	 * Get the agenda
	 * @return the agenda
	 */
	public Agenda getAgenda()
	{
		return m_agenda;
	}

	/**
	 * The object must not be null, since its grant is read at once; the agenda is looked up on the
	 * object by its name.
	 */
	public ObjectAgenda(HTMLPage p, ObjectDB obj, String agenda)
	{
		m_html = p;
		m_object = obj;
		m_grant = obj.getGrant();
		m_agenda = obj.getAgenda(agenda);
	}

	/**
	 * Returns an empty string when no object is held; otherwise returns the header HTML followed
	 * by the agenda table.
	 */
	public String display(ServletParameters params)
	{
	    String url = params.getLocation();

	    String html = "";
		if(m_object!=null)
			synchronized(m_object)
			{
			  String nav = params.getParameter("nav");
			  
			  if(nav==null) 
			    nav = "";

			  String ymd = params.getParameter("ymd");
			  String user = params.getParameter("u");
			  String group = params.getParameter("g");
			  // The date is kept only if it is exactly ten characters in year-month-day order at
			  // fixed positions and forms a real date; anything else becomes null.
			  if(ymd!=null && ymd.length()==0) ymd = null;
			  if(ymd!=null && ymd.length()!=10) ymd = null;
			  if(ymd!=null && !Tool.isDate(ymd.substring(8, 10), ymd.substring(5, 7), ymd.substring(0, 4)))
				  ymd = null;
			  // Empty group and user parameters become null, so the Agenda sees them as unset
			  // rather than as an empty name.
			  if(group!=null && group.length()==0) group = null;
			  if(user!=null && user.length()==0) user = null;

			  m_agenda.setCurrentDate(ymd);
			  m_agenda.setCurrentGroup(group);
			  m_agenda.setCurrentUser(user);
			  String disp = params.getParameter("disp");
			  if(disp!=null)
			    m_agenda.setDisposition(disp);
			   
			  // This first pass already runs getSelectbox's resolution of group and user before
			  // initAgenda.
			  List<String> days = m_agenda.getDays(m_agenda.getCurrentDate());
			  StringBuilder selectbox = getSelectbox(url, nav);
			  
			  m_object.initAgenda(m_agenda);

			  boolean useCurrentFilter = params.getBooleanParameter("use_current_filter");
			  // Days and the selector are computed again after initAgenda, so the header uses the
			  // agenda state as it stands after that call.
			  days = m_agenda.getDays(m_agenda.getCurrentDate());
			  selectbox = getSelectbox(url, nav);
			  StringBuilder head = getHeader(selectbox, days, url, nav, useCurrentFilter);
			  
			  // Rows are fetched for the range from the first to the last shown day, with the
			  // resolved user and group; the last argument is the negation of use_current_filter.
			  List<String[]> data = m_agenda.getData(m_object, days.get(0), days.get(days.size() - 1), m_agenda.getCurrentUser(), m_agenda.getCurrentGroup(), !useCurrentFilter);
			  List<DayCell>[] dc = prepareCells(days);
			  build(days, data, dc);
			  StringBuilder body = getAgendaTable(days, dc);
			  
			  html = head.append(body).toString();
			}
		return html;
	}
	
	/**
	 * AGENDA CELL
	 */
	public class DayCell
	{
	  /**
	   * One time slot of one day; text and style are parallel lists holding one entry per
	   * activity, created on first use by build.
	   */
	  public int hour, minute;
	  /**
	   * Zero-pads both parts, so hour 9 and minute 5 give "09:05".
	   */
	  public String getDisplay()
	  {
		return (hour<10 ? "0"+hour : Integer.toString(hour)) +
               ":" +
                 (minute<10 ? "0"+minute : Integer.toString(minute));
	  }
	  public List<String> text = null;
	  public List<String> style = null;
	}

		/**
		 * Find cell corresponding to activity
		 * @param dc array of cells
		 * @param day day in the array
		 * @param hour hour to find
		 * @param minute minute to find
		 * @return DayCell
		 */
		public DayCell findCell(List<DayCell>[] dc, int day, int hour, int minute)
		{
			// Returns the cell that holds the given time for a day column, or null when no slot
			// fits or the lookup throws, for example on a negative day index.
			try
			{
				// Times are compared as minutes since midnight; with a quantum of 30, the 09:00
				// slot covers 540 to 569, so 09:20 (560) falls in it.
				int n = hour * 60 + minute;
				int q = m_agenda.getQuantum();
				boolean isMonthly = m_agenda.isMonthly();
				List<DayCell> list = dc[day];
				for(int i = 0; i < list.size(); i++)
				{
					DayCell c = list.get(i);
					int hm = c.hour * 60 + c.minute;
					// In monthly mode the lists start empty and stay sorted by time: a new cell is
					// inserted before the first later cell, unless an earlier cell's quantum
					// already covers the time.
					if(isMonthly && n < hm)
					{
						DayCell a = new DayCell();
						a.hour = hour;
						a.minute = minute;
						list.add(i, a);
						return a;
					}
					if(hm <= n && n < hm + q)
						return c;
				}

				// A monthly time later than every existing cell is appended; in weekly mode a time
				// outside the prebuilt slots yields null.
				if(isMonthly)
				{
					DayCell a = new DayCell();
					a.hour = hour;
					a.minute = minute;
					list.add(a);
					return a;
				}
				return null;
			}
			catch(Exception e)
			{
				return null;
			}
		}
		
		/**
		 * Create cells from days
		 * @param days array of days
		 * @return List<DayCell>[]
		 */
		private List<DayCell>[] prepareCells(List<String> days)
		{
			// Creates one empty list per shown day; in monthly mode they stay empty and findCell
			// fills them on demand.
			List<DayCell>[] dc = new ArrayList[days.size()];
			for(int i = 0; i < days.size(); i++)
				dc[i] = new ArrayList<DayCell>();

			if(m_agenda.isMonthly())
				return dc;
			// Start and end hours are read as "HH:MM" from fixed positions.
			int h0 = Integer.parseInt(m_agenda.getStartHour().substring(0, 2));
			int m0 = Integer.parseInt(m_agenda.getStartHour().substring(3, 5));
			int h1 = Integer.parseInt(m_agenda.getEndHour().substring(0, 2));
			int m1 = Integer.parseInt(m_agenda.getEndHour().substring(3, 5));
			int hm0 = h0 * 60 + m0;
			int hm1 = h1 * 60 + m1;
			int q = m_agenda.getQuantum();
			// The end hour is inclusive: 08:00 to 10:00 with a quantum of 60 gives slots at 08:00,
			// 09:00 and 10:00.
			for(int i = hm0; i <= hm1; i += q)
			{
				int h = i / 60;
				int m = i % 60;
				// Slots are added only to the first seven day lists, which are the columns of the
				// weekly grid.
				for(int j = 0; j < 7; j++)
				{
					DayCell c = new DayCell();
					c.hour = h;
					c.minute = m;
					dc[j].add(c);
				}

			}

			return dc;
		}
		
		/**
		 * Create group and user selector form
		 * @param url current url
		 * @param nav navigation mode
		 * @return StringBuilder
		 */
		private StringBuilder getSelectbox(String url, String nav)
		{
			// Reads the state set by display; the resolved values are written back at the end even
			// when no form is built.
			String ymd = m_agenda.getCurrentDate();
			String group = m_agenda.getCurrentGroup(); 
			String user = m_agenda.getCurrentUser();
			
			StringBuilder selectbox = new StringBuilder();
			
			// The form is built only when a group field or a user field is configured; otherwise
			// an empty builder is returned.
			if(m_agenda.getGroupFieldName()!=null || m_agenda.getUserFieldName()!=null)
			{
			  String formName = "selform";
			  selectbox.append(HTMLTool.openSimpleForm(formName, url, "POST"));

			  if(m_agenda.getGroupFieldName()!=null)
			  {
			    String[] groups = m_agenda.getGroups(m_object);
		
			    // A missing group, or one not found in the list, falls back to the first group;
			    // with no groups at all the value is kept.
			    if(group==null && (groups!=null && groups.length>0))
			      group = groups[0];
			    else
			    {
			      boolean exist = false;
			      // The loop has an empty body: the comparison in the update part sets exist and
			      // stops the loop once a match is found.
			      for(int i=0; !exist && groups!=null && i<groups.length; exist = groups[i].equals(group), i++);
			      if(!exist && (groups!=null && groups.length>0))
			        group = groups[0];
			    }
		
			    // The select is named "g", the parameter display reads, and changing it submits
			    // the "selform" form.
			    selectbox.append("<select name=\"g\" onchange=\"submitForm(null,'selform');\">");
			    for(int i=0; groups!=null && i<groups.length; i++)
			      selectbox.append("<option value=\""+ groups[i] +"\""+ (groups[i].equals(group) ? " selected" : "") +">"+ groups[i] +"</option>");
			    selectbox.append("</select>");
			  }
		
			  if(m_agenda.getUserFieldName()!=null)
			  {
			    String[] logins = m_agenda.getLogins(m_object);
		
			    if(user==null && (logins!=null && logins.length>0))
			      user = logins[0];
			    else
			    {
			      boolean exist = false;
			      // Uses the same empty-body search as for groups, here over the logins.
			      for(int i=0; !exist && logins!=null && i<logins.length; exist = logins[i].equals(user), i++);
			      if(!exist && (logins!=null && logins.length>0))
			        user = logins[0];
			    }	    
		
			    selectbox.append("<select name=\"u\" onchange=\"submitForm(null,'selform');\">");
			    for(int i=0; logins!=null && i<logins.length; i++)
			      selectbox.append("<option value=\""+ logins[i] +"\""+ (logins[i].equals(user) ? " selected" : "") +">"+ logins[i] +"</option>");
			    selectbox.append("</select>");
			  }
		
			  // The hidden fields carry the date, object, instance, agenda and disposition, so a
			  // resubmit keeps the same view.
			  selectbox.append("<input type=\"hidden\" name=\"ymd\" value=\""+ (ymd==null ? "" : ymd) +"\">");
			  selectbox.append("<input type=\"hidden\" name=\"object\" value=\""+ m_object.getName() +"\">");
			  selectbox.append("<input type=\"hidden\" name=\"inst\" value=\""+ m_object.getInstanceName() +"\">");
			  selectbox.append("<input type=\"hidden\" name=\"agenda\" value=\""+ m_agenda.getName() +"\">");
			  selectbox.append("<input type=\"hidden\" name=\"disp\" value=\""+ Tool.toHTML(m_agenda.getDisposition()) +"\">");
			  // The "add" navigation mode is carried through the form when it was requested or
			  // when the agenda is navigable.
			  if("add".equals(nav) ||  m_agenda.isNavigable())
				  selectbox.append("<input type=\"hidden\" name=\"nav\" value=\"add\">");
			  selectbox.append(HTMLTool.closeForm(formName));
			}

			// Writing the resolved values back lets the header, the data query and the table all
			// use the same group and user.
			m_agenda.setCurrentDate(ymd);
			m_agenda.setCurrentGroup(group);
			m_agenda.setCurrentUser(user);
			return selectbox;
		}
		
		/**
		 * Create agenda header
		 * @param selectBar selector filters
		 * @param days list of days
		 * @param url current server url
		 * @param nav navigation mode
		 * @param useCurrentFilter use the current object filter
		 * @return StringBuilder
		 */
		private StringBuilder getHeader(StringBuilder selectBar, List<String> days, String url, String nav, boolean useCurrentFilter)
		{
			// The current date must be non-null and in year-month-day layout here, because it is
			// parsed without checks.
			String ymd = m_agenda.getCurrentDate();
			String group = m_agenda.getCurrentGroup(); 
			String user = m_agenda.getCurrentUser();
		
			// Period
			int iYear = Integer.parseInt(ymd.substring(0, 4));
			int iMonth = Integer.parseInt(ymd.substring(5, 7));
			int iDay = Integer.parseInt(ymd.substring(8, 10));
			String period = m_object.getAgendaWeek(m_agenda, days);
			String sup = m_object.getAgendaSelector(m_agenda, selectBar.toString());
			String defURL = "";
			// The link to define the agenda appears only when the grant allows access to the
			// Agenda object.
			if(m_grant.accessObject("Agenda"))
			  defURL = m_html.link("agenda", "define", "<img class=\"icon\" src=\""+ HTMLTool.getIconURL(m_grant, "define") +"\" title=\""+ Tool.toHTML(m_html.T("DEFINE")) +"\"/>", "_work", HTMLTool.getFormURL("Agenda", null, m_agenda.getId(), "nav=add"), false, null, 0) +"&nbsp";

			//Prepare result	
			StringBuilder head = new StringBuilder();
			head.append("<table class=\"agenda\">");
			head.append("<tr>");
			head.append("<td class=\"workheadfieldname\"><p class=\"workheadfieldname\">"+ defURL + period +"</p></td>");
			head.append("<td class=\"workheadfieldname\"><p class=\"workheadfieldname\">"+ sup +"</p></td>");
			// Base URL for every navigation link, carrying the object, instance, agenda,
			// URL-encoded user and group, and the filter flag.
			url = url +"?object="+ m_object.getName() +"&inst="+ m_object.getInstanceName() +"&agenda="+ m_agenda.getName() +
			           "&u="+ (user==null ? "" : encodeParam(user)) +
			           "&g="+ (group==null ? "" : encodeParam(group)) +
			           (useCurrentFilter ? "&use_current_filter=true" : "");

			// The today link only replaces the date; the week and month links set the disposition
			// instead.
			String todayUrl = url + "&ymd=" + Tool.getCurrentDate();
			String weekUrl = url + "&disp=" + "WEEK";
			String monthUrl = url + "&disp=" + "MONTH";
			if("add".equals(nav) || m_agenda.isNavigable()) 
			{
				weekUrl += "&nav=add";
				monthUrl += "&nav=add";
			}
			
			head.append("<td class=\"workheadfieldname\">");
			head.append("<input type=\"button\" class=\"button\" value=\"" + m_grant.T("TODAY") + "\" onclick=\"document.location.replace('" + todayUrl + "')\">&nbsp;");
			head.append("<input type=\"button\" class=\"button\" value=\"" + m_grant.T("WEEK") + "\" onclick=\"document.location.replace('" + weekUrl + "')\">&nbsp;");
			head.append("<input type=\"button\" class=\"button\" value=\"" + m_grant.T("MONTH") + "\" onclick=\"document.location.replace('" + monthUrl + "')\">");
			head.append("</td>");
			
			//previous month
			int mm = iMonth;
			// Previous month: January wraps to December of the previous year, and a negative month
			// or day is raised to 1.
			int aa = iYear;
			int jj = iDay;
			if(mm<0)
				mm = 1;
			if(jj<0)
				jj = 1;
			if(mm>1)
				mm--;
			else
			{
				mm = 12;
				aa--;
			}

			// The day is lowered until the date is valid, so day 31 going into a 30-day month
			// becomes 30; the loop also stops at day 0.
			boolean find = false;
			do
			{
				find = Tool.isDate(jj<10 ? "0"+jj : Integer.toString(jj), mm<10 ? "0"+mm : Integer.toString(mm), Integer.toString(aa));
				if(!find)
					jj--;
			} while(!find && jj>0);

			String prev_month = url+"&ymd="+aa+"-"+ (mm<10 ? "0"+mm : Integer.toString(mm)) +"-"+ (jj<10 ? "0"+jj : Integer.toString(jj)) ;

			//next month
			mm = iMonth;
			aa = iYear;
			jj = iDay;
			if(mm<0)
				mm = 1;
			if(jj<0)
				jj = 1;
			// Next month: December wraps to January of the following year, with the same day
			// adjustment as for the previous month.
			if(mm<12)
				mm++;
			else
			{
				mm = 1;
				aa++;
			}

			find = false;
			do
			{
				find = Tool.isDate(jj<10 ? "0"+jj : Integer.toString(jj), mm<10 ? "0"+mm : Integer.toString(mm), Integer.toString(aa));
				if(!find)
					jj--;
			} while(!find && jj>0);

			String next_month = url+"&ymd="+aa+"-"+ (mm<10 ? "0"+mm : Integer.toString(mm)) +"-"+ (jj<10 ? "0"+jj : Integer.toString(jj)) ;

			//previous week
			String prev_week = url+"&ymd="+ Tool.shiftDays(ymd, -7);

			//next week
			String next_week = url+"&ymd="+ Tool.shiftDays(ymd, 7);
		
			// All four navigation links keep the "add" mode under the same condition as the form.
			if("add".equals(nav) || m_agenda.isNavigable())
			{
				prev_month += "&nav=add";
				next_month += "&nav=add";
				prev_week += "&nav=add";
				next_week += "&nav=add";            
			}
			
			head.append("<td class=\"workheadfieldname\"><p class=\"workheadfieldname\">");
			head.append("<a href=\""+ prev_month +"\"><img class=\"icon\" src=\""+ HTMLTool.getIconURL(m_grant, "first") +"\" title=\""+ m_html.T("PREVIOUS_MONTH") +"\" /></a>");
			// The week arrows are shown only in the weekly layout; the month arrows are always
			// shown.
			if(m_agenda.isWeekly())
			{
			  head.append("<a href=\""+ prev_week +"\"><img class=\"icon\" src=\""+ HTMLTool.getIconURL(m_grant, "back") +"\" title=\""+ m_html.T("PREVIOUS_WEEK") +"\" /></a>");
			  head.append("<a href=\""+ next_week +"\"><img class=\"icon\" src=\""+ HTMLTool.getIconURL(m_grant, "next") +"\" title=\""+ m_html.T("NEXT_WEEK") +"\" /></a>");
			}
			head.append("<a href=\""+ next_month +"\"><img class=\"icon\" src=\""+ HTMLTool.getIconURL(m_grant, "last") +"\" title=\""+ m_html.T("NEXT_MONTH") +"\" /></a>");
			head.append("</p></td>");
			head.append("</tr>");
			head.append("</table>\n");
			
			return head;
		}
	
		/**
		 * URL-encodes in UTF-8; if that encoding were reported unsupported, the input would be
		 * returned unchanged.
		 */
		private static String encodeParam(String s)
		{
			try
			{
				return URLEncoder.encode(s, "UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				return s;
			}
		}
	
		/**
		 * For each fetched row, the first value is the row id and the date sits at the index of
		 * the agenda's date field.
		 */
		private void build(List<String> days, List<String[]> data, List<DayCell>[] dc)
		{
			String group = m_agenda.getCurrentGroup();
			String user = m_agenda.getCurrentUser();
	
			int idxDate = m_object.getFieldIndex(m_agenda.getDateFieldName());
		  
			//Build agenda
			for(int i = 0; i < data.size(); i++)
			{
				// Field values are reset for each row, because the label and action steps below
				// write into the object's fields.
				m_object.resetValues(true);
				String[] val = data.get(i);
				String id = val[0];
				String plan_dt = val[idxDate];
				
				// A date without a time (ten characters) gets the agenda start hour and ":00"
				// added, so it lands in the first slot of that day.
				if(plan_dt.length()==10)
			        plan_dt = plan_dt +" "+ m_agenda.getStartHour() +":00";
	
				// Each label comes from getAgendaValue; when that is empty, the field's own
				// formatted value is used instead.
				String[] label = new String[m_agenda.getLabelFieldNames().size()];
				for(int j = 0; j < m_agenda.getLabelFieldNames().size(); j++)
				{
					ObjectField f = m_object.getField(m_agenda.getLabelFieldNames().get(j));
		
					String v = val[f.getIndex(m_object)];
					label[j] = m_object.getAgendaValue(m_agenda, f, v);
					if(Tool.isEmpty(label[j]))
					{
					  // Default label: the field's formatted value
					  f.setValue(v);
					  label[j] = f.getValue();
					}
				}

				// Only dates that carry a time part are placed; a date outside the shown days
				// leaves the column at -1, and findCell then returns null, so the row is skipped.
				if(plan_dt.length()>16)
				{
					int column = -1;
					for(int k = 0; column<0 && k<days.size(); k++)
					{
						String t = days.get(k);
						if(t.equals(plan_dt.substring(0, 10)))
							column = k;
					}
	
					// The hour and minute are read from their fixed positions after the date.
					int hr = Integer.parseInt(plan_dt.substring(11, 13));
					int mi = Integer.parseInt(plan_dt.substring(14, 16));
					  
					DayCell c = findCell(dc, column, hr, mi);  
					if(c != null)
					{
						String content = "";
						// The open link is added only when the user may update the object and the
						// row allows opening.
						if(m_grant.accessUpdate(m_object.getName()) && m_object.isOpenEnable(val))
						{
							content += "<a href=\""+ HTMLTool.getFormURL(m_object.getName(), null, id, "nav=add") +"\"><img class=\"icon\" src=\""+ HTMLTool.getIconURL(m_grant, "open") +"\" title=\""+ Tool.toHTML(m_grant.T("OPEN")) +"\"/></a>&nbsp;";
						}

						// ACTIONS
						List<Action> action = m_grant.getActions(m_object.getName()); 
						for(int j = 0; action!=null && j < action.size(); j++) 
						{
							Action a = action.get(j);
							// An action is shown only if it is visible on forms, enabled, has an
							// image and a URL, is not "reload", and is enabled for this row.
							if(a.isFormVisible() && a.isEnabled() && a.getImage()!=null && a.getURL()!=null && !a.getName().equals("reload") && m_object.isActionEnable(val, a.getName()))
							{
								// The row values are loaded into the object so getAnchor can see
								// them; the agenda context passes the slot time, group and user.
								m_object.setValues(val);
								String objContext = "object="+ m_object.getName() +"&inst="+ m_object.getInstanceName() +"&row_id="+ id;
								String agdContext = "dt="+ plan_dt +
												    (group!=null ? "&g="+ group : "") +
												    (user!=null ? "&u="+ user : "");
								String url = a.getAnchor(m_object, objContext, agdContext);
								String icon = HTMLTool.getIconURL(m_grant, a.getImage());
								content += url + "<img class=\"icon\" src=\""+ icon +"\" title=\""+ Tool.toHTML(a.getDisplay(m_grant.getLang())) + "\"/></a>&nbsp;";
							}
						}
						
						// A visible label gets its agenda title or, failing that, "Display: ",
						// with a line break before every label but the first; an empty title
						// prints a space and no value.
						boolean first = true;
						for(int j = 0; j < label.length; j++)
						{
							ObjectField f = m_object.getField(m_agenda.getLabelFieldNames().get(j));
			
							if(m_object.isFieldVisible(f, true, false))
							{
								f.setValue(label[j]);
								String title = m_object.getAgendaLabel(m_agenda, f);
								if(title==null)
									title = (first ? "" : "<br/>") + Tool.toHTML(f.getDisplay() + ": ");
								content += (title.length()==0 ? "&nbsp;" : title + Tool.toHTML(label[j]));
								first = false;
							}
						}
						
						// Text and style are always added together, so index k in descCell pairs
						// an activity with its own style.
						if(c.text==null)
							c.text = new ArrayList<String>(1);
						c.text.add(content);
	
						// Style of the first label
						ObjectField f = m_object.getField(m_agenda.getLabelFieldNames().get(0));
						// The style comes from the first label field's raw value: an empty value
						// gives "workfield", and "+x" gives "workfield x".
						String sty = m_object.getStyle(f, val[f.getIndex(m_object)]);
						if(sty.length()==0)
							sty = "workfield";
						else if(sty.startsWith("+"))
							sty = "workfield " + sty.substring(1);

						if(c.style==null)
							c.style = new ArrayList<String>(1);
						c.style.add(sty);
						}
				}
			}		
		}
	
		private StringBuilder getAgendaTable(List<String> days, List<DayCell>[] dc)
		{
	      // Group and user names are looked up as row ids, with single quotes doubled inside the
	      // literal.
	      String group = m_agenda.getCurrentGroup();
	      String user = m_agenda.getCurrentUser();
		
			// Groups & Users IDs
			String groupId = null;
			if(group!=null)
			  groupId = m_grant.simpleQuery("select row_id from m_group where grp_name='"+ group.replace("'", "''") +"'");

			String userId = null;
			if(user!=null)
			  userId = m_grant.simpleQuery("select row_id from m_user where usr_login='"+ user.replace("'", "''") +"'");

			// When an id is found, it and its name are set on the object's group or user field
			// before the cells are drawn.
			if(groupId!=null)
			{
			  m_object.setFieldValue(m_agenda.getGroupFieldName(), groupId);
			  m_object.setFieldValue(m_agenda.getGroupFieldName() +".grp_name", group);
			}
		  
			if(userId!=null)
			{
			  m_object.setFieldValue(m_agenda.getUserFieldName(), userId);
			  m_object.setFieldValue(m_agenda.getUserFieldName() +".usr_login", user);
			}
		
			// Each day is marked open or closed by the agenda; a date that fails to parse is
			// passed as null.
			boolean[] openDays = new boolean[days.size()];
			for(int i = 0; i < days.size(); i++)
			{
				String dt = days.get(i);
				Date d = null;
				try
				{
					d = Tool.getDateFormat().parse(dt);
				}
				catch(Exception e)
				{		
				}
				openDays[i] = m_agenda.isOpenDay(d);
			}
			
			int index = 0;
			// One set of rows is drawn per full week of seven days, starting from index.
			int n = days.size() / 7;			
			StringBuilder body = new StringBuilder();
			body.append("<table class=\"agenda\">");
			for(int i = 0; i < n; i++)
			{
				weekRows(body, openDays, days, index, dc, user, userId, group, groupId);
				index += 7;
			}
			body.append("</table>");
			return body;
		}
		
		private void weekRows(StringBuilder body, boolean[] openDays, List<String> days, int index, List<DayCell>[] dc, String user, String userId, String group, String groupId)
		{
			boolean isWeek = m_agenda.isWeekly();
	
			// The header row has one cell per open day, spanning two columns: the hour and the
			// description.
			body.append("<tr>");
			for(int i = index; i < index + 7; i++)
			{
				String dt = days.get(i);
				if(openDays[i])
				{
					Date d = null;
					try
					{
						d = Tool.getDateFormat().parse(dt);
					}
					catch(Exception e)
					{			
					}
	
					body.append("<td class=\"agendaday\" colspan=\"2\"><p>");
					body.append(m_object.getAgendaDay(m_agenda, d));
					body.append("</p></td>");
				}
			}
			body.append("</tr>");
	
			// In the weekly layout the row count comes from the first day's slot list; each open
			// day adds an hour cell and a description cell.
			if(isWeek)
			{
				List<DayCell> list = dc[0];
				for(int h = 0; h < list.size(); h++)
				{
					body.append("<tr>");
					for(int i = index; i < index + 7; i++)
					{
						if(openDays[i])
						{
							String dt = days.get(i);
							boolean isToday = Tool.getCurrentDate().compareTo(dt)==0;
						
							DayCell c = dc[i].get(h);
							String hourMin = c.getDisplay();

							body.append(hourCell(dt, hourMin, user, userId, group, groupId));
							body.append(descCell(c, isToday, false));
						}
					}
					body.append("</tr>");
				}
			}
			else
			{
				// In the monthly layout each day is split into three time blocks.
				int nBlocks = 3; // nombre de blocks sur la journee
				int hmin = Integer.parseInt(m_agenda.getStartHour().substring(0, 2)) * 60 + Integer.parseInt(m_agenda.getStartHour().substring(3, 5));
				int hmax = Integer.parseInt(m_agenda.getEndHour().substring(0, 2)) * 60 + Integer.parseInt(m_agenda.getEndHour().substring(3, 5));
				// The block length is rounded to a multiple of the quantum, with at least one
				// quantum: for 08:00 to 18:00 with a quantum of 30 it is (600/30/2)*30 = 300
				// minutes, so blocks start at 08:00, 13:00 and 18:00.
				int dh = Math.max(1, (hmax - hmin) / m_agenda.getQuantum() / (nBlocks - 1)) * m_agenda.getQuantum();
				
				int hcur = hmin;
				for(int k = 0; k < nBlocks; k++)
				{
					String hourMin = (hcur / 60 < 10 ? "0" + hcur / 60 : Integer.toString(hcur / 60)) + ":" + (hcur % 60 < 10 ? "0" + hcur % 60 : Integer.toString(hcur % 60));
					body.append("<tr>");
					
					for(int i = index; i < index + 7; i++)
					{
						if(openDays[i])
						{
							String dt = days.get(i);
							body.append(hourCell(dt, hourMin, user, userId, group, groupId));
	
							boolean isToday = Tool.getCurrentDate().compareTo(dt)==0;
	
							List<DayCell> list = dc[i];
							StringBuilder block = new StringBuilder();
							for(int h = 0; h < list.size(); h++)
							{
								DayCell c = list.get(h);
								int hc = c.hour * 60 + c.minute;
								// A cell goes into the block whose range holds its time; times
								// before the start hour go into the first block and times after
								// the end hour into the last.
								if ((hc < hmin && k == 0) || (hcur <= hc && hc < hcur + dh) || (hc > hmax && k == nBlocks-1))
									block.append("<tr>").append(descCell(c, isToday, true)).append("</tr>");
							}
							// A block with no activities still writes a cell, so the columns stay
							// aligned.
							if(block.length()>0)
								body.append("<td class=\"agendacell"+ (isToday ? "today" : "" ) +"\"><table>").append(block).append("</table></td>");
							else
								body.append("<td class=\"agendacell"+ (isToday ? "today" : "" ) +"\">&nbsp;</td>");
						}
					}
					body.append("</tr>");
					hcur += dh;
			    }
			}
		}
		
		private String hourCell(String dt, String hourMin, String user, String userId, String group, String groupId)
		{
			// The slot's date and time is stored in the object's date field before the create
			// checks run.
			m_object.setFieldValue(m_agenda.getDateFieldName(), dt +" "+ hourMin +":00");
			String url = null;
			// The hour becomes a link to a new-record form only when a form is used and creation
			// is both granted and enabled; the date is prefilled with "%20" as the encoded space.
			if(m_object.useForm() && m_grant.accessCreate(m_object.getName()) && m_object.isCreateEnable())
			{
				url = "<a href=\""+ HTMLTool.getFormURL(m_object.getName(), null, ObjectField.DEFAULT_ROW_ID, m_agenda.getDateFieldName() +"="+ dt +"%20"+ hourMin +":00");
				// The group and user fields are prefilled only when their ids were resolved in
				// getAgendaTable.
				if(groupId!=null)
				{
			      url += "&"+m_agenda.getGroupFieldName()+".grp_name="+encodeParam(group);
				  url += "&"+m_agenda.getGroupFieldName()+"="+groupId;
				}
				if(userId!=null)
				{
				  url += "&"+m_agenda.getUserFieldName()+".usr_login="+encodeParam(user);
				  url += "&"+m_agenda.getUserFieldName()+"="+userId;
				}
				url += "\">" + hourMin + "</a>";
			}
			else
			{
				url = hourMin;
			}
			return "<td class=\"agendahour\"><p>" + url + "</p></td>";
		}
		
		/**
		 * Writes one row per activity in the cell; the hour flag adds a time column that shows the
		 * time only on the first row, as used by the monthly blocks.
		 */
		private String descCell(DayCell c, boolean isToday, boolean hour)
		{
			StringBuilder cell = new StringBuilder();
			if(c!=null && !Tool.isEmpty(c.text))
			{
			    cell.append("<td class=\"agendacellevent"+ (isToday ? "today" : "") +"\"><div class=\"agendacellevent\">");
		 	    cell.append("<table>");
		 	    for(int k = 0; k < c.text.size(); k++)
		 	    {
		 	        cell.append("<tr>");
		 	    	if(hour)
		 	    	{
		 	    		cell.append("<td><p>"+ (k==0 ? c.getDisplay() : "&nbsp;") +"</p></td>");
		 	    	}
		 	        String lib = c.text.get(k);
		 	    	String sty = c.style.get(k);
		 	    	// A style that does not already start with "class=" is wrapped as a class
		 	    	// attribute and applied to both the td and the p element.
		 	    	if(!sty.startsWith("class="))
		 	    		sty = "class=\""+ sty +"\"";
					cell.append("<td "+ sty +"><p "+ sty +">"+ lib +"</p></td>");
			 	    cell.append("</tr>");
		 	    }
		 	    cell.append("</table>");
			}
			else
			{
		 	    // A cell with no activities is drawn empty, using the today variant of the class
		 	    // when it is the current date.
		 	    cell.append("<td class=\"agendacell"+ (isToday ? "today" : "" ) +"\">&nbsp;");
			}
	 	    cell.append("</div></td>");
	 	    return cell.toString();
		}
}
