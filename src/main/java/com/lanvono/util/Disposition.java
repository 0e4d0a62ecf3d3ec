package com.lanvono.util;

import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Disposition class
 * Allows to handle the way an object is displayed/related to an action 
 */
public class Disposition implements DispositionInterface, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Text fields are held as StringIntern, and each getter unwraps the value with getValue.
	 */
	private StringIntern m_id = null;
	/**
	 * Sets the Disposition's ID instance variable
	 * @param id the Disposition's ID
	 */
	public void setId(String id){ m_id = StringIntern.get(id); }
	/**
	 * Gets the disposition ID corresponding to a disposition code 
	 * @param name the disposition code
	 * @return The disposition ID for the specified code
	 */
	public static String getDispositionId(String name) { 
		// Runs as the system admin. Single quotes in the code are doubled first, for example a'b
		// becomes a''b.
		return Grant.getSystemAdmin().simpleQuery("select row_id from m_disposition where dis_code = '"+toSQLString(name)+"'");
	}
	private static String toSQLString(String value) {
		return value==null ? null : value.replace("'", "''");
	}
	/**
	 * Gets the Disposition's ID instance variable
	 * @return the disposition's ID
	 */
	public String getId(){ return StringIntern.getValue(m_id); }
	
	private StringIntern m_name = null;
	public void setName(String name){ m_name = StringIntern.get(name); }
	public String getName(){ return StringIntern.getValue(m_name); }
	/**
	 * Gets the disposition code corresponding to a disposition ID
	 * @param id the disposition ID
	 * @return the disposition code for the specified ID
	 */
	public static String getDispositionName(String id) { 
		// Like getDispositionName's counterpart above, single quotes in the ID are doubled
		// before it is quoted.
		return Grant.getSystemAdmin().simpleQuery("select dis_code from m_disposition where row_id = '"+toSQLString(id)+"'");
	}

	private StringIntern m_moduleid = null;
	public void setModuleId(String id){ m_moduleid = StringIntern.get(id); }
	public String getModuleId(){ return StringIntern.getValue(m_moduleid); }
	
	private StringIntern m_modulename = null;
	public void setModuleName(String mdl){ m_modulename = StringIntern.get(mdl); }
	public String getModuleName(){ return StringIntern.getValue(m_modulename); }
	
	private StringIntern m_classname = null;
	public void setClassName(String cls){ m_classname = StringIntern.get(cls); }
	public String getClassName(){ return StringIntern.getValue(m_classname); }

	/**
	 * Transient, so it is not serialized and is null after deserialization until set again.
	 */
	protected transient Console console = null;
	/** Console getter */
	public Console getConsole() { return console; }
	/** Console setter */
	public void setConsole(Console console) { this.console = console; }
	
	private StringIntern m_script_id = null;
	private StringIntern m_script = null;
	public void setScriptId(String id){ m_script_id = StringIntern.get(id); }
	public String getScriptId(){ return StringIntern.getValue(m_script_id); }
	public String readScript(boolean force){
		// The script is read once and cached. Pass force to read it again. An empty or default
		// script ID yields an empty script without reading any document.
		if(m_script==null || force){
			String id = getScriptId();
			m_script = StringIntern.get(Tool.isEmpty(id) || id.equals(ObjectField.DEFAULT_ROW_ID) ? "" : DocumentDB.toString(id));
		}
		return StringIntern.getValue(m_script);
	}
	
	private ArrayList<SharedScript> m_sharedScripts = null;
	
	/**
	 * Returns null until the first addSharedScript call.
	 */
	public List<SharedScript> getSharedScripts() {
		return m_sharedScripts;
	}

	public void addSharedScript(SharedScript sharedScript) {
		if(m_sharedScripts == null)
			m_sharedScripts = new ArrayList<SharedScript>();
		m_sharedScripts.add(sharedScript);
	}

	private Grant m_grant=null;
	/** Grant setter */
	public void setGrant(Grant grant){ m_grant=grant; }
	/** Grant getter */
	@Override
	public Grant getGrant(){ return m_grant; }

	@Override
	public String sendRedirect(String url)
	{
		return HTMLTool.redirectStatement(url);
	}
	/**
	 * Alias of sendRedirect.
	 */
	public String redirect(String url) { return sendRedirect(url); }
	
	/**
	 * Default renderers return null. Subclasses override the ones they serve.
	 */
	@Override
	public String display(Parameters params) { return null; }
	@Override
	public String displayHome(Parameters params) { return null;	}
	@Override
	public String displayPublic(Parameters params) { return null; }
	@Override
	public String displayPublicHome(Parameters params) { return null; }
	public String displayLogon(Parameters params) { return null;	}
	@Override
	public String displayLogout(Parameters params) { return null; }
	public String unitTests(){ return null; }
	
	/**
	 * Get disposition JSON object
	 * @return disposition as JSON object
	 */
	public JSONObject toJSONObject() {
		// org.json drops a key whose value is null, so an unset ID or name is left out.
		return new JSONObject()
			.put("id", m_id)
			.put("name", m_name);
	}
	
	@Override
	public String toString() { return toJSONObject().toString(); }
}
