package com.lanvono.bpm;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldSearch;
import com.lanvono.util.ObjectTemplate;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.ScriptException;
import com.lanvono.util.tools.Base64Tool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.JSONTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * File descriptor for a behavioral activity
 */
public class ActivityFile implements Serializable {
	/**
	 * Changing this value stops previously serialized contexts from being read back.
	 */
	private static final long serialVersionUID = 1L;

/**
	 * Constructor
	 * @param a given activity
	 * @param aid activity ID
	 */
	public ActivityFile(Activity a, String aid) {
		m_aid = aid;
		m_activity = a;
		m_data = new HashMap<String, DataFile>();
	}

	/**
	 * Reference to the activity
	 */
	private Activity m_activity = null;

	/**
	 * Get the activityDEF reference
	 * @return the activity DEFinition
	 */
	public Activity getActivity() {
		return m_activity;
	}

	/**
	 * Get the processus reference
	 * @return the processus
	 */
	public Processus getProcessus() {
		return m_activity.getProcessus();
	}

	/**
	 * Planned status
	 */
	public static final char STATE_PLANNED = 'P';
	/**
	 * Waiting status
	 */
	public static final char STATE_WAITING = 'W';
	/**
	 * Running status
	 */
	public static final char STATE_RUNNING = 'R';
	/**
	 * Done status
	 */
	public static final char STATE_DONE = 'D';
	/**
	 * Canceled status
	 */
	public static final char STATE_CANCELED = 'C';

	/**
	 * Activity identifier
	 */
	public String getAID() {
		return m_aid;
	}

	/**
	 * Set the activity identifier
	 * @param aid activity identifier
	 */
	public void setAID(String aid) {
		m_aid = aid;
	}

	/**
	 * Activity identifier
	 */
	private String m_aid = null;

	/**
	 * Get the processus identifier
	 * @return the processus identifier
	 */
	public String getPID(){
		return m_pid;
	}

	/**
	 * Set the processus identifier
	 * @param pid processus identifier
	 */
	public void setPID(String pid){
		m_pid = pid;
	}

	/**
	 * Processus identifier
	 */
	private String m_pid = null;

	/**
	 * Context readonly flag
	 */
	public boolean isReadOnly() {
		return m_readonly;
	}

	/**
	 * Set the readonly flag
	 * @param readOnly flag
	 */
	public void setReadOnly(boolean readOnly) {
		m_readonly = readOnly;
	}

	/**
	 * Context readonly flag (given into parameter)
	 */
	private boolean m_readonly = false;

	/**
	 * Get the status
	 * @return the status
	 */
	public char getStatus() {
		return m_status;
	}

	/**
	 * Set the status
	 * @param s status
	 */
	public void setStatus(char s) {
		m_status = s;
	}

	/**
	 * State
	 */
	private char m_status = STATE_PLANNED;

	/**
	 * Get the owner user identifier
	 * @return the owner user identifier
	 */
	public String getOwnerId() {
		// Zero or negative means no owner; setOwnerId with an unparseable string stores 0 and so
		// also reads as no owner.
		return m_ownerId > 0 ? String.valueOf(m_ownerId) : null;
	}

	/**
	 * Set the owner user identifier
	 * @param uid owner user identifier
	 */
	public void setOwnerId(int uid) {
		m_ownerId = uid;
	}

	/**
	 * Set the owner user identifier
	 * @param uid owner user identifier
	 */
	public void setOwnerId(String uid) {
		setOwnerId(Tool.parseInt(uid, 0));
	}

	/**
	 * Owner user identifier
	 */
	private int m_ownerId = 0;

	/**
	 * Get the planning date
	 * @return the planning date
	 */
	public String getPlanDate() {
		return m_plan_dt;
	}

	/**
	 * Set the planning date
	 * @param d planning date
	 */
	public void setPlanDate(String d) {
		m_plan_dt = d;
	}

	/**
	 * planning date
	 */
	private String m_plan_dt = null;

	/**
	 * Get the deadline date
	 * @return the deadline date
	 */
	public String getDeadline() {
		return m_deadline_dt;
	}

	/**
	 * Set the deadline date
	 * @param d deadline date
	 */
	public void setDeadline(String d) {
		m_deadline_dt = d;
	}

	/**
	 * deadline date
	 */
	private String m_deadline_dt = null;

	/**
	 * Get the start date
	 * @return the start date
	 */
	public String getStartDate() {
		return m_start_dt;
	}

	/**
	 * Set the start date
	 * @param d start date
	 */
	public void setStartDate(String d) {
		m_start_dt = d;
	}

	/**
	 * Start date
	 * @param d start date
	 * @param waitingTime calculate waiting time between two steps
	 */
	public void setStartDate(String d, boolean waitingTime) {
		m_start_dt = d;
		Processus p = getProcessus();
		// Waiting time is only computed for multi-user processes, as the gap from the previous
		// context's end date to this start date.
		if (waitingTime && p.isMultiUsers()) {
			ActivityFile prev = p.getPreviousContext(this);
			if (prev != null) {
				setWaitingTime(Tool.diffDatetime(prev.getEndDate(), m_start_dt));
			}
		}
	}

	/**
	 * start date
	 */
	private String m_start_dt = null;

	/**
	 * Get the waiting time in milliseconds
	 * @return the waiting time
	 */
	public Long getWaitingTime() {
		return m_waitingTime;
	}

	/**
	 * Set the waiting time in milliseconds
	 * @param wt waiting time
	 */
	public void setWaitingTime(Long wt) {
		// Null stays null, meaning no waiting time was computed.
		m_waitingTime = wt != null ? Math.max(0 , wt) : null; // prevent negative value
	}

	/**
	 * Waiting time
	 */
	private Long m_waitingTime = null;

	/**
	 * Get the end date
	 * @return the end date
	 */
	public String getEndDate() {
		return m_end_dt;
	}

	/**
	 * Set the end date
	 * @param d end date
	 */
	public void setEndDate(String d) {
		m_end_dt = d;
	}

	/**
	 * end date
	 */
	private String m_end_dt = null;

	/**
	 * Collection of data
	 */
	private HashMap<String,DataFile> m_data = null;

	/**
	 * Data value base64 pattern
	 */
	private static final String DATA_REGEX = "^BASE64\\|(.*)\\|(.*)$";

	/**
	 * Data value from file pattern
	 */
	private static final String FILE_REGEX = "^FILE\\|(.*)\\|(.*)$";

	/**
	 * Get a Datafile (either from activity or new) an add it to ActivityFile
	 * Be aware if you use this method, you have to set values
	 * @param group data group
	 * @param name data name
	 * @return the datafile
	 */
	public DataFile addDataFile(String group, String name) {
		DataFile df = null;
		// Keys are "group|name"; every lookup, removal and the group prefix search must build them
		// the same way.
		String key = group + "|" + name;
		// Check if the data value already exists
		df = m_data.get(key);
		if (df == null) {
			// Take the Data definition from the activity definition
			Data d = m_activity.getData(group, name);
			if (d == null) {
				// A name not declared on the activity still gets an entry, built from a new Data
				// with a null value.
				d = new Data(group, name, null);
			}
			df = new DataFile(d);
			m_data.put(key, df);
		}
		return df;
	}

	/**
	 * Add a Datafile (either from activity or new) an add it to ActivityFile
	 * @param group data group
	 * @param name data name
	 * @param  value the value
	 * @return the datafile
	 */
	public DataFile addDataFile(String group, String name, String value) {
		DataFile df = addDataFile(group, name);
		// This appends, so repeated calls on the same group and name build up a list; use
		// setDataFile to replace the values.
		df.addValue(value);
		return df;
	}

	/**
	 * Remove a Datafile
	 * @param group data group
	 * @param name data name
	 */
	public void removeDataFile(String group, String name) {
		String key = group + "|" + name;
		m_data.remove(key);
	}

	/**
	 * Add a Datafile (either from activity or new) an add it to ActivityFile
	 * @param d data
	 * @return the datafile
	 */
	public DataFile addDataFile(Data d) {
		if (d == null) {
			return null;
		}
		return addDataFile(d.getGroup(), d.getName(), d.getValue());
	}

	/**
	 * Get the instance of data
	 * @param group data group
	 * @param name data name
	 * @param traceMissing <code>true</code> to log when the data is missing
	 * @return the data file
	 */
	public DataFile getDataFile(String group, String name, boolean traceMissing) {
		if(m_data==null){
			return null;
		}
		String key = group + "|" + name;
		DataFile df = m_data.get(key);
		if (df == null && traceMissing) {
			AppLog.log("ECORED0001", getClass(), "getDataFile", "Missing activity data "+group+"."+name);
		}
		return df;
	}

	/**
	 * Get the value of data (decoded for base 64 encoded values if asked)
	 * @param group data group
	 * @param name data name
	 * @param decode <code>true</code> to decode
	 * @return the data value
	 */
	private String getDataValue(String group, String name, boolean decode) {
		if(m_data==null){
			return null;
		}
		String key = group + "|" + name;
		DataFile df = m_data.get(key);
		if (df != null) {
			// Only the first value is considered, even when the entry holds several.
			String v = df.getValue(0);
			if (decode && v != null && v.startsWith("BASE64|")) {
				// The greedy first group stops at the last "|", so for "BASE64|a.pdf|<payload>" $1
				// is "a.pdf" and $2 is the payload. The bytes become text with the platform
				// default charset.
				return new String(Base64Tool.decode(v.replaceFirst(DATA_REGEX, "$2")));
			}
			return v;
		}
		return null;
	}

	/**
	 * Get the value of data (base 64 encoded values decoded)
	 * @param group data group
	 * @param name data name
	 * @return the data value
	 */
	public String getDataValue(String group, String name) {
		return getDataValue(group, name, true);
	}

	/**
	 * Get the value name of data
	 * @param group data group
	 * @param name data name
	 * @return the data file name
	 */
	public String getDataValueName(String group, String name) {
		String v = getDataValue(group, name, false);
		if (v != null) {
			if (v.startsWith("BASE64|")) {
				return v.replaceFirst(DATA_REGEX, "$1");
			} else if (v.startsWith("FILE|")) {
				return v.replaceFirst(FILE_REGEX, "$1");
			}
		}
		return null;
	}

	/**
	 * Get the file content of data
	 * @param group data group
	 * @param name data name
	 * @param deleteOnClose delete underlying temporary file if any when stream is closed
	 * @return the data file input stream
	 */
	public InputStream getDataValueContent(String group, String name, boolean deleteOnClose) {
		String v = getDataValue(group, name, false);
		if (v == null) {
			return null;
		}
		try {
			// Values without a BASE64 or FILE prefix fall through and return null, as does any
			// decoding or file opening error caught below.
			if (v.startsWith("BASE64|")) {
				byte[] bytes = Base64Tool.decode(v.replaceFirst(DATA_REGEX, "$2"));
				return new ByteArrayInputStream(bytes);
			} else if (v.startsWith("FILE|")) {
				File file = new File(v.replaceFirst(FILE_REGEX, "$2"));
				if (deleteOnClose) {
					return new FileTool.DeleteOnCloseInputStream(file);
				} else { // Let the caller manage the resource
					//noinspection java:S2095
					return new FileInputStream(file);
				}
			}
		} catch (Exception e) {
			// Ok
		}
		return null;
	}	

	/**
	 * Get the list of data for a group
	 * @param group data group
	 * @return the list of datafile
	 */
	public List<DataFile> getDataFiles(String group) {
		if(m_data==null){
			return null;
		}
		ArrayList<DataFile> list = new ArrayList<DataFile>();
		// Selects entries by the "group|" key prefix; list order follows the HashMap and is not
		// stable.
		String partial_key = group + "|";
		for (Map.Entry<String, DataFile> entry : m_data.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith(partial_key)) {
				list.add(entry.getValue());
			}
		}
		return list;
	}

	/**
	 * Get the list of data
	 * @return the list of datafile
	 */
	public List<DataFile> getDataFiles() {
		if(m_data==null){
			return null;
		}
		ArrayList<DataFile> list = new ArrayList<DataFile>();
		for (Map.Entry<String, DataFile> entry : m_data.entrySet()) {
			list.add(entry.getValue());
		}
		return list;
	}
	
	/**
	 * Get the map of data for each group
	 * @return the map
	 */
	public Map<String, List<DataFile>> dataFiles() {
		Map<String, List<DataFile>> map = new HashMap<String, List<DataFile>>();
		for(Iterator<DataFile> data=m_data.values().iterator(); data!=null && data.hasNext(); ) {
			DataFile df = data.next();
			// Groups by each DataFile's own group, not by the key prefix.
			List<DataFile> list = map.get(df.getGroup());
			if(list==null) {
				list = new ArrayList<DataFile>();
				map.put(df.getGroup(), list);
			}
			list.add(df);
		}
		return map;
	}

	/**
	 * Set the data value
	 * @param group data group
	 * @param name data file
	 * @param value a data value
	 */
	public void setDataFile(String group, String name, String value) {
		ArrayList<String> list = new ArrayList<String>(1);
		list.add(value);
		setDataFile(group, name, list);
	}

	/**
	 * Set the data value from bytes (for documents)
	 * A "BASE64" internal prefix is added
	 * Default data suggested filename (used when downloading the document) can be provided with the value path
	 * @param group data group
	 * @param name data file
	 * @param path data value
	 * @param data bytes
	 */
	public void setDataFile(String group, String name, String path, byte[] data) {
		if (data != null) {
			// Only the last path element is kept as the suggested name; a null path leaves it
			// empty, giving "BASE64||<payload>". Null data leaves any previous value untouched.
			setDataFile(group, name, "BASE64|" + (path != null ? new File(path).getName() : "") + "|" + Base64Tool.encodeBytes(data));
		}
	}

	/**
	 * Set the data value from file (for documents)
	 * A "FILE" internal prefix is added
	 * Default data suggested filename (used when downloading the document) can be provided with the value path
	 * @param group data group
	 * @param name data file
	 * @param path data value
	 * @param file file
	 */
	public void setDataFile(String group, String name, String path, File file) {
		if (file != null && file.exists()) {
			// The absolute path is stored, not the content, so the file has to remain while the
			// value is used. A missing file leaves any previous value untouched.
			setDataFile(group, name, "FILE|" + (path != null ? new File(path).getName() : "") + "|" + file.getAbsolutePath());
		}
	}

	/**
	 * Set the data value list
	 * @param group data group
	 * @param name data file
	 * @param values the data values
	 */
	public void setDataFile(String group, String name, List<String> values) {
		if (m_data == null) {
			return;
		}
		String key = group + "|" + name;
		DataFile df = m_data.get(key);
		if (df == null) {
			Data d = m_activity.getData(group, name);
			if (d == null) {
				d = new Data(group, name, "");
			}
			df = new DataFile(d);
			m_data.put(key, df);
		}
		// The existing values are cleared first, so the given list replaces them instead of being
		// added.
		df.clearValues();
		df.setValues(values);
	}

	/**
	 * Set the data value list
	 * @param group data group
	 * @param name data file
	 * @param values the data values
	 */
	public void setDataFile(String group, String name, String[] values) {
		if (values != null) {
			List<String> list = new ArrayList<String>(values.length);
			for (int i = 0; i < values.length; i++) {
				list.add(values[i]);
			}
			setDataFile(group, name, list);
		}
	}

	/**
	 * Set the next step parameter of the given ActivityFile
	 * @param nextStep the next step
	 */
	public void setNextStep(String nextStep) {
		removeDataFile("Next", "Step");
		// addDataFile appends to an existing entry, so the old Next.Step is removed first to keep
		// exactly one value.
		addDataFile("Next", "Step", nextStep);
	}

	/**
	 * Load fields with the dedicated data
	 * @param obj the object to work on
	 * @param p the current processus
	 * @return the value fields search object
	 */
	public List<ObjectFieldSearch> loadFilters(ObjectDB obj, Processus p) {
		// Search specification
		DataFile dfss = getDataFile("Search", "Spec", false);
		if (dfss != null && dfss.getValue(0) != null) {
			// Parse the search spec expression
			String v = p.parseValue(this, dfss.getValue(0));
			// This overwrites the stored Search.Spec value with the parsed result, so a second
			// call parses the output of the first call rather than the original expression.
			dfss.setValue(0, obj.getSearchSpec(v));
		}

		List<ObjectFieldSearch> vfs = new ArrayList<ObjectFieldSearch>();
		for (ObjectField f : obj.getFields()) {
			ObjectFieldSearch fs = new ObjectFieldSearch();
			vfs.add(fs);
			int type = f.getType();
			String input = f.getInput();

			// Initialize with defaults for the field
			fs.filter = f.getFilter();
			fs.filterDateMin = f.getFilterDateMin();
			fs.filterDateMax = f.getFilterDateMax();

			// Filters
			DataFile dff = getDataFile("Filter", input, false);
			if (dff != null) {
				// Override
				String[] val = dff.getValues();
				if (val != null && val.length > 0) {
					fs.filter = p.parseValue(this, dff.getValue(0));
				}
				// The code's own comment marks these types as date ranges: value 0 is the lower
				// bound and value 1 the upper bound, and either can be missing.
				if (type == ObjectField.TYPE_DATE || type == ObjectField.TYPE_DATETIME || type == ObjectField.TYPE_TIME) { // date range filters
					if (val != null && val.length > 0) {
						fs.filterDateMin = dff.getValue(0);
					}
					if (val != null && val.length > 1) {
						fs.filterDateMax = dff.getValue(1);
					}
				} else if ((f.getSearch() == ObjectField.SEARCH_MULTI_LIST) || (f.getSearch() == ObjectField.SEARCH_MULTI_CHECK)) {
					// For multi-value searches the single-value override above is discarded and
					// every stored value goes to the multi-filter.
					fs.filter = f.getFilter(); // multiple values in filter
					if (val != null) {
						ObjectField.setMultiFilter(f, fs, val);
					}
				}
			}

			// Parsing %
			if (fs.filter == null || "%".equals(fs.filter)) {
				fs.filter = "";
			}
			if (fs.filterDateMin == null || "%".equals(fs.filterDateMin)) {
				fs.filterDateMin = "";
			}
			if (fs.filterDateMax == null || "%".equals(fs.filterDateMax)) {
				fs.filterDateMax = "";
			}

			// Order
			try {
				DataFile dfo = getDataFile("Order", input, false);
				// A non-numeric Order value throws and leaves fs.order as the ObjectFieldSearch
				// was constructed, not the field's own order.
				fs.order = dfo != null ? Integer.parseInt(dfo.getValue(0)) : f.getOrder();
			} catch (Exception e) {
				// Ok
			}
		}

		return vfs;
	}

	/**
	 * Parse the activity template into text using data fields
	 * @param templateTag mapping tag
	 * @return template parsed
	 */
	public String parseTemplate(String templateTag) {
		// An empty tag defaults to "AREA", so markers look like "[AREA:n...]".
		if (Tool.isEmpty(templateTag)) {
			templateTag = ObjectTemplate.TAG_AREA;
		}

		// Context processus
		Processus p = getProcessus();

		//Create the mapping from the values
		DataFile df = getDataFile("Data", "Template", true);
		// Data.Template only has to exist; its value is not read here, and the areas come from the
		// activity template.
		if (df == null) {
			return "No Data.Template specified.";
		}

		String template = getActivity().getTemplate();
		if (Tool.isEmpty(template)) {
			return "";
		}
		String key = "[" + templateTag + ":";

		int idx1 = template.indexOf(key);
		int idx2 = template.indexOf(']', idx1);
		while (idx1 >= 0 && idx2 > idx1) {
			String content = "";
			String area = template.substring(idx1 + key.length(), idx2);
			try {
				// Only the text before the first colon is the index. A non-numeric index or a
				// missing Data entry ends in the exception branch and yields the error block
				// instead of the area.
				int index = Integer.parseInt(area.split(":")[0]);
				df = getDataFile("Data", templateTag + ":" + index, true);
				ObjectField f = df.getData().getField(); // get the object field
				String val = df.getValue(0); // get the current value
				if (f != null && f.isDocument()) { // documents are not inlined
					val = "";
				}
				if (f != null && !Tool.isEmpty(val)) { // non-empty field's value
					content = "[AREAVAL:" + index + ":" + p.parseValue(this, val) + "]";
				} else if (f != null) { // empty field's value
					content = "[AREAVAL:" + index + "]";
				} else if (!Tool.isEmpty(val)) { // non-empty value which is not a field
					content = p.parseValue(this, val);
				} else { // empty value which is not a field
					content = "";
				}
			} catch (Exception e) {
				content = "<div>Error parsing " + area + "</div>";
			}
			// Search resumes after the inserted content, so a value that itself contains the tag
			// key is never expanded again. An area "[AREA:2:label]" is read as index 2 from Data
			// "AREA:2" and becomes "[AREAVAL:2:value]", or "[AREAVAL:2]" when empty.
			template = template.substring(0, idx1) + content + template.substring(idx2 + 1);

			// Continue right after the inserted content
			idx1 = template.indexOf(key, idx1 + content.length());
			idx2 = template.indexOf(']', idx1);
		}
		// Grant
		try {
			// A failure here keeps the template with the areas substituted but the expressions
			// unevaluated.
			template = p.getGrant().prepareExpression(template, "", true, false);
		} catch(ScriptException e) {
			// ok
		}
		return template;
	}

	/**
	 * Get the URL to open if the context is a page
	 * @return the URL
	 */
	public String getExternalURL() {
		Grant g = getProcessus().getGrant();
		DataFile df = getDataFile("Page", "Name", false);
		if (df != null) {
			String page = df.getValue(0);
			// An empty Page.Name is logged and gives no URL at all.
			if(page.length()==0){
				AppLog.error(getClass(), "getExternalURL", "No Page.Name value specified", null, g);
				return null;
			}
			// The context identifiers, read-only flag, process name and step are passed so the
			// page can bind to this activity context.
			String params="pid="+getPID()+"&";
			params+="aid="+getAID()+"&";
			params+="read="+isReadOnly()+"&";
			params+="pcs="+getProcessus().getName()+"&";
			params+="step="+getActivity().getStep();
			params+="&embedded=true";
			// Expression evaluation
			try {
				// An evaluation failure is logged and gives no URL rather than the raw page value.
				page = g.evalURLExpression(page);
			} catch (Exception e) {
				AppLog.error(getClass(), "getExternalURL", "URL expression evaluation error", e, g);
				return null;
			}
			return HTTPTool.append(page, params);
		}
		return null;
	}

	/**
	 * Return a JSON representation of this activity data
	 * @return the JSON string
	 */
	public String toJSON() {
		return toJSON(null, false);
	}
	
	/**
	 * Return a JSON representation of this activity data
	 * @param obj the object
	 * @param metadata <code>true</code> to include metadata
	 * @return the JSON string
	 */
	public String toJSON(ObjectDB obj, boolean metadata) {
		return JSONTool.activityDataToJson(getProcessus(), this, obj, metadata);
	}

	/**
	 * Return a JSON representation of this activity
	 */
	public JSONObject toJSONObject() {
		// Only identifiers and the activity are included; status, dates and data are not, unlike
		// toJSON.
		return new JSONObject()
		.put("pid", this.m_pid)
		.put("aid", this.m_aid)
		.put("activity", this.m_activity.toJSONObject());
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}
}
