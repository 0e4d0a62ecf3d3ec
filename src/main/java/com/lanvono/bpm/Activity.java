package com.lanvono.bpm;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.GroupDB;
import com.lanvono.util.ObjectTemplate;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.tools.AuditTool;
import com.lanvono.util.tools.StringIntern;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Process step.
 */
public class Activity implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	// CONSTRUCT
	/**
	 * Create a new activity
	 * @param p parent process
	 * @param id identifier
	 * @param step step
	 * @param name name
	 * @param type type
	 * @param userDialog whether the activity involve user dialog (UI)
	 * @param revers reverse mode (see {@link #getReversible()})
	 * @param moduleId BO module id
	 */
	public Activity(Processus p, String id, String step, String name, char type,
					boolean userDialog, char revers, String moduleId) {
		m_processus=p;
		// Text fields are held as StringIntern and read back through StringIntern.getValue in the
		// getters.
		m_id=StringIntern.get(id);
		m_step=StringIntern.get(step);
		m_moduleId=StringIntern.get(moduleId);
		m_name=StringIntern.get(name);
		m_type=type;
		m_userDialog=userDialog;
		m_reversible=revers;
		m_data=new HashMap<String,Data>();
		m_permission=new HashMap<String,String>();
	}

	// ID
	/**
	 * Get the activity identifier
	 * @return activity identifer
	 */
	public String getId() { return StringIntern.getValue(m_id); }
	public void setId(String id) { m_id=StringIntern.get(id); }
	private StringIntern m_id=null;

	// MODULE
	/**
	 * Get the activity associated module
	 * @return activity module id
	 */
	public String getModuleId() { return StringIntern.getValue(m_moduleId); }
	public void setModuleId(String id) { m_moduleId=StringIntern.get(id); }
	private StringIntern m_moduleId=null;

	// PROCESSUS
	/**
	 * Get the parent process
	 * @return parent process
	 */
	public Processus getProcessus() { return m_processus; }
	private Processus m_processus=null;

	// STEP
	/**
	 * Get the step of the activity
	 * @return step
	 */
	public String getStep() { return StringIntern.getValue(m_step); }
	private StringIntern m_step=null;

	// NAME
	/**
	 * Get the name of the activity
	 * @return name
	 */
	public String getName() { return StringIntern.getValue(m_name); }
	private StringIntern m_name=null;

	// DISPLAY
	private StringIntern m_display=null;
	/**
	 * Set the display label
	 * @param d display label
	 */
	public void setDisplay(String d) { m_display=StringIntern.get(d); }
	/**
	 * Get the display label
	 * @return the display
	 */
	public String getDisplay() { return StringIntern.getValue(m_display); }
	/**
	 * Get the display label (short alias for getDisplay)
	 * @return the label
	 */
	public String getLabel() { return getDisplay(); }

	// HELP
	private StringIntern m_help=null;
	private StringIntern m_minihelp=null;

	// TYPE
	/** Starting activity type = 'B' ("Begin") */
	public final static char TYPE_BEGIN='B';
	
	/** Final activity type = 'E' ("End") */
	public final static char TYPE_END='E';

	/** Search activity type = 'R' */
	public final static char TYPE_SEARCH='R';
	
	/** Form activity type for new BO records = 'N' */
	public final static char TYPE_FORM_NEW='N';
	/** Form activity type for update BO records = 'U' */
	public final static char TYPE_FORM_UPD='U';
	/** Form activity type for delete BO records = 'D' */
	public final static char TYPE_FORM_DEL='D';
	/** Service activity type = 'S' */
	public final static char TYPE_SERVICE='S';
	/** Mono select activity type = 'C' */
	public final static char TYPE_MONO_SELECT='C';
	/** Multi select activity type = 'M' */
	public final static char TYPE_MULTI_SELECT='M';
	/** Split activity type = 'P' */
	public final static char TYPE_SPLIT='P';
	/** Join activity type = 'J' */
	public final static char TYPE_JOIN='J';
	/** Choice or condition activity type = 'I' */
	public final static char TYPE_CONDITION='I';
	/** External activity type = 'X' */
	public final static char TYPE_EXTERN='X';
	/** Message activity type = 'G' **/
	public final static char TYPE_MESSAGE='G';;
	/** Sub-process activity type = 'Z' **/
	public final static char TYPE_SUBPROCESS='Z';
	
	// HELP
	public void setShortHelp(String help) { m_minihelp=StringIntern.get(help); }
	public String getMiniHelp() { return StringIntern.getValue(m_minihelp); }
	/**
	 * Set the help
	 * @param help help
	 */
	public void setHelp(String help) { m_help=StringIntern.get(help); }
	/**
	 * Get the help
	 * @return help
	 */
	public String getHelp() { return StringIntern.getValue(m_help); }

	// TYPE
	/**
	 * Get the activity type
	 * @return type
	 */
	public char getType() { return m_type; }
	/**
	 * Set the activity type
	 * @param type type
	 */
	public void setType(char type) { m_type=type; }
	private char m_type=TYPE_BEGIN;

	// UI DIALOG
	/**
	 * Check if the activity involves user dialog or just the process engine
	 * @return true if user dialog involved
	 * @deprecated use isUserDialog() instead
	 */
	@Deprecated
	public boolean userDialog() { return m_userDialog; }
	/**
	 * Return true if involving user dialog
	 * @return userDialog true if user dialog
	 */
	public boolean isUserDialog() { return m_userDialog; }
	/**
	 * Set to true if the activity involves user dialog or just the process engine
	 * @param b user dialog
	 */
	public void setUserDialog(boolean b) { m_userDialog=b; }
	private boolean m_userDialog=false;

	// REVERSIBLE
	/**
	 * Reversible mode = 'N' (not reversible)
	 */
	public final static char REVERS_NONE='N';
	/**
	 * Reversible mode = 'O' (simple)
	 */
	public final static char REVERS_SIMPLE='O';
	/**
	 * Reversible mode = 'E' (erase)
	 */
	public final static char REVERS_ERASE='E';
	/**
	 * Get the reversible mode
	 * @return reversible
	 */
	public char getReversible() { return m_reversible; }
	/**
	 * Return true if reversible
	 * @return true if reversible
	 */
	public boolean isReversible() { return m_reversible!=REVERS_NONE; }
	private char m_reversible=REVERS_NONE;

	// MAX DURATION
	/** Year unit index for deadline computation */
	public final static char YEAR='Y';
	/** Month unit index for deadline computation */
	public final static char MONTH='M';
	/** Day unit index for deadline computation */
	public final static char DAY='D';
	/** Hour unit index for deadline computation */
	public final static char HOUR='H';
	/** Minute unit index for deadline computation */
	public final static char MINUTE='I';
	/** Second unit index for deadline computation */
	public final static char SECOND='S';
	private long m_max_duration=0;
	private char m_unit_duration=DAY;
	/**
	 * Set the duration
	 * @param max max value
	 * @param unit unit (seconds if not one of the other known units)
	 */
	public void setDuration(int max, char unit) {
		// The unit is not checked here; getDuration treats any unknown unit as seconds.
		m_max_duration=max;
		m_unit_duration=unit;
	}
	/**
	 * Get the deadline by adding maximum duration to the starting date
	 * @param dt starting date
	 * @return deadline formatted as a datetime
	 */
	public String getDeadline(Date dt) {
		// With duration 0, the default, the deadline equals the start date.
		long millisec = dt.getTime() + getDuration();
		Date dl = new Date(millisec);
		return Tool.getDatetimeFormat().format(dl);
	}

	/**
	 * Get the duration
	 * @return duration in milliseconds
	 */
	public long getDuration() {
		// Falls back to seconds for any unit not matched below. MINUTE is 'I', not 'M', which is
		// MONTH.
		long d = 1000; // Second
		if (m_unit_duration == YEAR) {
			// Years count as 365 days and months as 30 days, with no calendar arithmetic. For
			// example, 2 with unit DAY gives 2 * 86,400,000 = 172,800,000 ms.
			d = 1000L * 60 * 60 * 24 * 365;
		} else if (m_unit_duration == MONTH) {
			d = 1000L * 60 * 60 * 24 * 30;
		} else if (m_unit_duration == DAY) {
			d = 1000L * 60 * 60 * 24;
		} else if (m_unit_duration == HOUR) {
			d = 1000L * 60 * 60;
		} else if (m_unit_duration == MINUTE) {
			d = 1000L * 60;
		}
		// The multiplication is done in long because of the 1000L factors, so 100 YEAR units
		// (about 3.15e12 ms) do not overflow.
		return m_max_duration * d;
	}

	// ALERT
	/**
	 * Get the alert
	 * @return alert
	 */
	public Alert getAlert() { return m_alert; }
	public void setAlert(Alert a) { m_alert=a; }
	private Alert m_alert=null;

	// DATA
	private HashMap<String, Data> m_data=null;
	/**
	 * Gets data grouped by data group
	 * @return map of data grouped by data group
	 */
	public Map<String, java.util.List<Data>> data() {
		// Lists follow the HashMap's value order, so neither groups nor entries within a group
		// come out in insertion order.
		Map<String, java.util.List<Data>> map = new HashMap<String, java.util.List<Data>>();
		
		for (Iterator<Data> i = this.getData(); i != null && i.hasNext(); ) {
			Data d = i.next();
			java.util.List<Data> l = map.get(d.getGroup());
			if (l == null) {
				l = new java.util.ArrayList<Data>();
				map.put(d.getGroup(), l);
			}
			l.add(d);
		}
		
		return map;
	}
	public Iterator<Data> getData() {
		return m_data.values().iterator();
	}
	/**
	 * Get the specified data
	 * @param group group of the data to get
	 * @param name name of the data to get
	 * @return specified data
	 */
	public Data getData(String group,String name) {
		// The key must match the format used in addData, e.g. group "Data" and name "Template"
		// give "Data|Template".
		String key=group+"|"+name;
		return m_data.get(key);
	}
	/**
	 * Add data
	 * @param d data to add
	 */
	public void addData(Data d) {
		// A second Data with the same group and name replaces the first.
		String key=d.getGroup()+"|"+d.getName();
		m_data.put(key,d);
	}

	// PERMISSION
	/** Read permission is granted to a group = 'R'*/
	public static final char PERMISSION_READ='R';
	/** Write permission is granted to a group = 'W' */
	public static final char PERMISSION_WRITE='W';
	/** Cancel permission is granted to a group = 'C' */
	public static final char PERMISSION_CANCEL='C';
	private HashMap<String,String> m_permission=null;
	/**
	 * Add permission 'R | 'W' | 'C'
	 * @param group group granted to
	 * @param grant grant to assign
	 */
	public void addPermission(String group, char grant) {
		// Only the presence of the key matters; the value is a marker. A key looks like "G1:W".
		// Adding the same permission twice has no extra effect.
		m_permission.put(group+":"+grant,StringIntern.YES);
	}
	/**
	 * Delete permission
	 * @param group group granted to
	 * @param grant grant associated
	 */
	public void delPermission(String group, char grant) {
		m_permission.remove(group+":"+grant);
	}
	/**
	 * Check if write permission is granted to a group
	 * @param group group name
	 * @return granted
	 */
	public boolean isWriteGranted(String group) {
		return m_permission.containsKey(group+":"+PERMISSION_WRITE);
	}
	/**
	 * Check if write permission is granted to one of the allocated groups
	 * @param g grant
	 * @return granted
	 */
	public boolean isWriteGranted(Grant g) {
		// True as soon as any responsibility group of the grant holds the permission. A grant with
		// no responsibilities is never granted.
		for(Map.Entry<String,GroupDB> e:g.getResp().entrySet()) {
			if(isWriteGranted(e.getKey())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Check if read permission is granted to a group
	 * @param group group name
	 * @return granted
	 */
	public boolean isReadGranted(String group) {
		return m_permission.containsKey(group+":"+PERMISSION_READ);
	}
	/**
	 * Check if read permission is granted to one of the allocated groups
	 * @param g grant
	 * @return granted
	 */
	public boolean isReadGranted(Grant g) {
		for(Map.Entry<String,GroupDB> e:g.getResp().entrySet()) {
			if(isReadGranted(e.getKey())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Check if cancel permission is granted to a group
	 * @param group group name
	 * @return granted
	 */
	public boolean isCancelGranted(String group) {
		return m_permission.containsKey(group+":"+PERMISSION_CANCEL);
	}
	/**
	 * Check if cancel permission is granted to one of the allocated groups
	 * @param g grant
	 * @return granted
	 */
	public boolean isCancelGranted(Grant g) {
		for(Map.Entry<String,GroupDB> e:g.getResp().entrySet()) {
			if(isCancelGranted(e.getKey())) {
				return true;
			}
		}
		return false;
	}

	// TEMPLATE
	private String convertTemplate(String tpl) {
		// Turns legacy bracket markup into UI divs, e.g. "[AREA:1]" becomes <div class="area"
		// data-area="1"></div> and "[TEXT:x]" becomes <div class="text" data-text="x"></div>.
		// Tokens with any other prefix are left in place. An exception, such as from an AREA or
		// TEXT token with no ":" part, is logged and the text converted so far is returned. The
		// warning below is raised on every call, whether or not parsing failed.
		try {
			// Detect areas and texts
			int idx1=tpl.indexOf("[");
			int idx2=tpl.indexOf("]",idx1);
			while(idx1>=0 && idx2>idx1) {
				String[] key=tpl.substring(idx1+1,idx2).split(":");
				if(ObjectTemplate.TAG_AREA.equals(key[0])) {
					tpl=tpl.substring(0,idx1)+"<div class=\"area\" data-area=\""+key[1]+"\"></div>"+(tpl.length()>idx2+1?tpl.substring(idx2+1):"");
				} else if(ObjectTemplate.TAG_TEXT.equals(key[0])) {
					tpl=tpl.substring(0,idx1)+"<div class=\"text\" data-text=\""+key[1]+"\"></div>"+(tpl.length()>idx2+1?tpl.substring(idx2+1):"");
				}
				// The search resumes one character past the token's start, so the div just
				// inserted, which holds no '[', is skipped rather than rescanned.
				idx1=tpl.indexOf("[",idx1+1);
				idx2=tpl.indexOf(']',idx1);
			}
		} catch(Exception e) { AppLog.error(getClass(), "convertTemplate", "parsing error in "+tpl, e, null); }
		AuditTool.runtimeIssue("W", "UI template is not defined for activity "+getName()+". Legacy is converted to: "+tpl, "BPMActivity", getId(), 0);
		
		return tpl;
	}
	/**
	 * When a UI template is asked for and none exists, the non-UI template is looked up and
	 * converted. An error is raised only when both lookups come back null.
	 */
	private String getTemplate(String name,boolean ui) {
		String tpl=CoreCache.getInstance().getTemplateByName(name,false,ui,false);
		if(tpl==null && ui) {
			// No UI template? Fallback on legacy
			tpl=CoreCache.getInstance().getTemplateByName(name,false,false,false);
			if(tpl!=null) {
				tpl=convertTemplate(tpl);
			}
		}
		if(tpl==null) {
			String msg="Activity "+getName()+": unknown Data.Template "+name;
			AuditTool.runtimeIssue("E", msg, "BPMActivity", getId(), 0);
			AppLog.error(getClass(),"getTemplate",msg,null,null);
		}
		return tpl;
	}
	private StringIntern m_template=null;
	public void setTemplate(String template) { m_template=StringIntern.get(template); }
	/**
	 * The result is cached only once it is non-null, so an unknown template name is looked up, and
	 * reported, again on every call.
	 */
	public String getTemplate() {
		if(m_template==null) {
			Data d=getData("Data","Template");
			if(d!=null)
				setTemplate(getTemplate(d.getValue(),false));
		}
		return m_template!=null?m_template.getValue():null;
	}

	private StringIntern m_ui_template=null;
	public void setUITemplate(String template) { m_ui_template=StringIntern.get(template); }
	/**
	 * Kept apart from m_template because the UI lookup may return converted legacy markup rather
	 * than the stored text.
	 */
	public String getUITemplate() {
		if(m_ui_template==null) {
			Data d=getData("Data","Template");
			if(d!=null)
				setUITemplate(getTemplate(d.getValue(),true));
		}
		return m_ui_template!=null?m_ui_template.getValue():null;
	}


	// OTHER
	public JSONObject toJSONObject() {
		return new JSONObject().put("id", m_id).put("name", m_name).put("step", m_step).put("type", m_type);
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}
}
