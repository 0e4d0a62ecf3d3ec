package com.lanvono.util.tools;

import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.FileSizeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parameters container typically used for HTTP servers which has to encapsulate all request parameters
 */
public class Parameters implements Serializable
{
	/**
	 * Parameters holds three separate maps (simple, multiple, document). One name can be present
	 * in several of them at once, and each getter has its own precedence.
	 */
	private static final long serialVersionUID = 1L;

	// Root
	protected String m_root = null;
	public String getRoot() { return m_root; }
	public void setRoot(String root) { m_root = root; }

	// Location
	protected String m_location = null;
	public String getLocation() { return m_location; }
	public String getURI() { return getLocation(); }
	public String getBaseLocation() { return HTTPTool.baseURL(m_location); }
	public String getBaseURI() { return getBaseLocation(); }
	/**
	 * Returns a new mutable list built from the split base location, so callers can edit it
	 * without touching m_location.
	 */
	public List<String> getLocationParts() { return new ArrayList<String>(Arrays.asList(HTTPTool.split(getBaseLocation()))); }
	public List<String> getURIParts() { return getLocationParts(); }

	// Query string
	protected String m_querystring = null;
	public String getQueryString() { return m_querystring; }

	// User-Agent
	protected String m_userAgent = null;
	public String getUserAgent() { return m_userAgent; }
	public void setUserAgent(String userAgent) { m_userAgent = userAgent; }

	/**
	 * Generates a new location from the current location without any parameters plus the specified parameters
	 * @param params List of parameters in name=value format
	 * @return Encoded location
	 */
	public String getLocation(String params)
	{
		return HTTPTool.append(getBaseLocation(), params);
	}

	/**
	 * Generates a new location from the current location without any parameters plus the specified parameter
	 * @param name Parameter name
	 * @param value Parameter value
	 * @return Encoded location
	 */
	public String getLocation(String name, String value)
	{
		return HTTPTool.append(getBaseLocation(), name, value);
	}

	/**
	 * Generates a new location from the current location without any parameters plus the specified parameters
	 * @param name Parameter names
	 * @param params List of parameter values
	 * @return Encoded location
	 */
	public String getLocation(String name, Map<String,Object> params)
	{
		return HTTPTool.append(getBaseLocation(), params);
	}
	
	public void setLocation(String location)
	{
		m_location = location;
	}

	// Back location
	protected String m_backLocation = null;

	/**
	 * Gets the back location (may be empty)
	 * @return Back location or null if empty
	 */
	public String getBackLocation()
	{
		return m_backLocation;
	}

	/**
	 * Sets the back location
	 * @param location New back location
	 */
	public void setBackLocation(String location)
	{
		m_backLocation = location;
	}

	/**
	 * Parameters map (indexed by name)
	 */
	protected LinkedHashMap<String,String> m_params = new LinkedHashMap<String,String>();

	/**
	 * Multiple parameters map (indexed by name)
	 */
	protected LinkedHashMap<String,String[]> m_multiparams = new LinkedHashMap<String,String[]>();

	/**
	 * Document parameters map (indexed by name)
	 */
	protected LinkedHashMap<String,DocParam> m_docparams = new LinkedHashMap<String,DocParam>();

	/**
	 * Embedded class for document uploads
	 */
	public static class DocParam implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * A DocParam keeps its content either in memory (data) or in a temporary file (tmpFile).
		 * setDocument can fill both, and toJSONObject then uses data.
		 */
		public String path = null;
		public String error = null;
		/**
		 * Data - be aware is memory can be consumed quickly!
		 */
		public byte[] data = null;
		/**
		 * Temporary file where data can be streamed if no data byte[]
		 */
		public File tmpFile = null;
	}
	
	/**
	 * Inline object parameters
	 */
	public static class InlineParam implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * docs and images each hold one of INLINE_ID (0), INLINE_CONTENT (1) or INLINE_INFO (2).
		 * When the request carries no inline_objects option, objects stays false only if the
		 * Parameters given to the constructor was null.
		 */
		public boolean objects = false;
		public int docs = INLINE_ID;
		public int images = INLINE_ID;
		public boolean thumbs = false;
		public String[] docFields = null;
		public String[] thumbFields = null;
		
		public static final int INLINE_ID = 0;
		public static final int INLINE_CONTENT = 1;
		public static final int INLINE_INFO = 2;
		
		public InlineParam() 
		{
		}
		
		public InlineParam(int docs, boolean thumbs, boolean objs) 
		{
			// A single level is applied to both images and documents.
			this.images = docs;
			this.docs = docs;
			this.thumbs = thumbs;
			this.objects = objs;
		}
		
		public InlineParam(boolean docs, boolean thumbs, boolean objs)
		{
			// true maps to 1 (INLINE_CONTENT) and false maps to 0 (INLINE_ID).
			this(docs ? 1 : 0, thumbs, objs);
		}
		
		public InlineParam(Parameters params)
		{
			if (params != null) {
				// Each option is read under three names, and the first non-null one wins:
				// inline_documents, then _inline_documents, then inline_docs.
				String p = params.getParameter("inline_documents");
				if (p == null) p = params.getParameter("_inline_documents");
				if (p == null) p = params.getParameter("inline_docs");
				// "images" inlines image content but only document info, and "infos" gives info
				// for both. Any other value that is neither true nor false is taken as a comma
				// list of field names, and docs/images stay at INLINE_ID.
				if ("images".equals(p)) {
					docs = INLINE_INFO;
					images = INLINE_CONTENT;
				} else if ("infos".equals(p)) {
					images = INLINE_INFO;
					docs = INLINE_INFO;					
				} else if (Tool.isTrue(p)) {
					docs = INLINE_CONTENT;
					images = INLINE_CONTENT;
				} else if (Tool.isFalse(p)) {
					docs = INLINE_ID;
					images = INLINE_ID;
				} else
					if (p != null) docFields = read(p);
	
				p = params.getParameter("inline_thumbnails");
				if (p == null) p = params.getParameter("_inline_thumbnails");
				if (p == null) p = params.getParameter("inline_thumbs");
				if (Tool.isTrue(p)) {
					thumbs = true;
				} else if (Tool.isFalse(p)) {
					thumbs = false;
				} else
					if (p != null) thumbFields = read(p);
	
				p = params.getParameter("inline_objects");
				if (p == null) p = params.getParameter("_inline_objects");
				if (p == null) p = params.getParameter("inline_objs");
				// Objects are inlined unless the option is explicitly false, so an absent option
				// means true.
				objects = !(Tool.isFalse(p));
			}
		}
		
		private String[] read(String list)
		{
			// Double underscores become dots, e.g. "a__b,c" gives ["a.b", "c"]. split drops
			// trailing empty entries, so "a,," gives ["a"].
			String[] l = list.split(",");
			for (int i=0; i<l.length; i++) l[i] = l[i].replace("__", ".");
			return l;
		}
		
		public int containsDoc(String field)
		{
			// A field list overrides the docs level. Listed fields get INLINE_CONTENT and all
			// others get INLINE_ID, never INLINE_INFO. field must be non-null when a list is set.
			if (docFields==null) {
				return docs;
			} else {
				for (int i=0; i<docFields.length; i++) {
					if (field.equals(docFields[i])) return INLINE_CONTENT; 
				}
				return INLINE_ID;
			}
		}
		
		public int containsImage(String field)
		{
			// This reads docFields, so the documents field list also decides image inlining.
			if (docFields==null) {
				return images;
			} else {
				for (int i=0; i<docFields.length; i++) {
					if (field.equals(docFields[i])) return INLINE_CONTENT; 
				}
				return INLINE_ID;
			}
		}
		
		public boolean containsThumb(String field)
		{
			// A thumbnail field list overrides the thumbs flag in the same way; field must be
			// non-null when the list is set.
			if (thumbFields==null) {
				return thumbs;
			} else {
				for (int i=0; i<thumbFields.length; i++) {
					if (field.equals(thumbFields[i])) return true; 
				}
				return false;
			}
		}
	}

	/**
	 * Test if simple parameter exists
	 * @param name Parameter name
	 * @return True if parameter exists, false else
	 */
	public boolean hasParam(String name)
	{
		return m_params.containsKey(name);
	}

	/**
	 * Test if multiple parameter exists
	 * @param name Parameter name
	 * @return True if multiple parameter exists, false else
	 */
	public boolean hasMultiParam(String name)
	{
		return m_multiparams.containsKey(name);
	}
	
	/**
	 * Test if doc parameter exists
	 * @param name Parameter name
	 * @return True if doc parameter exists, false else
	 */
	public boolean hasDocParam(String name)
	{
		return m_docparams.containsKey(name);
	}

	/**
	 * Test if parameter (simple, multiple or document) exists
	 * @param name Parameter name
	 * @return True if parameter exists, false else
	 */
	public boolean has(String name)
	{
		// Checks all three maps, so a name holding only an uploaded document still counts.
		return hasParam(name) || hasMultiParam(name) || hasDocParam(name);
	}

	/**
	 * Test if parameter (simple, multiple) or filter parameter with the specified name exists
	 * @param name Parameter name
	 * @return True if parameter exists, false else
	 */
	public boolean hasFilterParam(String name)
	{
		// A multiple parameter mapped to a null array does not count here, unlike in
		// hasMultiParam. A simple parameter with the bare name is not checked; only the prefixed
		// filter forms are, e.g. "dmin__date" for name "date".
		return	m_multiparams.get(name)!=null ||
				m_params.containsKey("dmin__" + name) ||
				m_params.containsKey("dmax__" + name) ||
				m_params.containsKey("order__" + name) ||
				m_params.containsKey("group__" + name) ||
				m_params.containsKey("desc__" + name);
	}

	/**
	 * Get all parameters (simple)
	 * @return Map between parameter name and value
	 */
	public Map<String,String> getParameters() { return m_params; }

	/**
	 * Get all multiple parameters
	 * @return Map between multiple parameter name and values
	 */
	public Map<String,String[]> getMultiParameters() { return m_multiparams; }

	/**
	 * Get all document parameters
	 * @return Map between document parameter name and document parameter (see DocParam class)
	 */
	public Map<String,DocParam> getDocParameters() { return m_docparams; }

	/**
	 * Sets a parameter (simple)
	 * @param param Parameter name
	 * @param value Parameter value
	 */
	public void setParameter(String param, String value)
	{
		// Null names are ignored. A null value is stored, so hasParam returns true while
		// getParameter falls through to the multiple map.
		if (param==null) return;
		// Replaces any previous simple value but leaves a multiple value of the same name in
		// place.
		m_params.put(param, value);
	}

	/**
	 * Sets multiple parameters
	 * @param param Parameter name
	 * @param values Parameter values
	 */
	public void setParameters(String param, String[] values)
	{
		if (param==null) return;
		m_multiparams.put(param, values);
	}

	/**
	 * Sets a document parameter
	 * @param param Parameter name
	 * @param path Parameter path
	 * @param data Parameter data
	 * @param is Document stream
	 */
	public DocParam setDocument(String param, String path, byte[] data, InputStream is) throws FileSizeException
	{
		DocParam d = null;
		// Returns null without registering anything when the name is null. Otherwise any previous
		// document of the same name is replaced.
		if (param==null) return d;
		d = new DocParam();
		m_docparams.put(param, d);
		d.path = path;
		d.data = data;
		if(is!=null){
			Grant g = Grant.getSystemAdmin();
			// The 64-character random suffix keeps concurrent uploads from colliding in the shared
			// temporary directory.
			File tmp = new File(g.getTmpDir() + "/docparam_" + Tool.randomString(64));
			tmp.getParentFile().mkdirs();
			FileOutputStream out;
			try {
				out = new FileOutputStream(tmp);
				try {
					// The copy is capped at the configured maximum upload size. tmpFile is set
					// only once the whole stream has been written.
					FileTool.writeFile(is, out, g.getMaxUploadSize());
					d.tmpFile = tmp;
				} finally {
					out.close();
				}
			} catch (FileSizeException e) {
				// On an oversize upload the partial file is deleted and the exception propagates.
				// The DocParam stays registered with its path and data.
				if (tmp != null) tmp.delete();
				d.tmpFile = null;
				throw e;
			} catch(Exception e) {
				// Stream errors are ignored, the temporary file is discarded
				if (tmp != null) tmp.delete();
				// The DocParam stays registered with only its path and data, and the caller gets
				// no exception.
				d.tmpFile = null;
			}
		}
		return d;
	}
	
	/**
	 * Gets parameter value
	 * @param param Parameter name
	 * @return Parameter value
	 */
	public String getParameter(String param)
	{
		return getParameter(param, null);
	}
	
	/**
	 * Gets parameter value
	 * @param param Parameter name
	 * @param defaultValue Default value
	 * @return Parameter value
	 */
	public String getParameter(String param, String defaultValue)
	{
		String p = null;
		try {
			// Fetch simple parameter first
			p = m_params.get(param);
			if(p==null){
				// Then fetch multiple parameter (get the first value)
				String[] mp = m_multiparams.get(param);
				// An empty array counts as absent. Only the first value of a multiple parameter is
				// returned.
				p = mp==null || mp.length<=0 ? null : mp[0];
			}
		} catch (Exception e) {
			p = null;
		}

		// Set default value if param is null and defaultValue is not null
		if(p==null && defaultValue!=null){
			p = defaultValue;
		}

		return p;
	}

	/**
	 * Get a parameter values
	 * @param param Parameter name
	 * @return Values
	 */
	public String[] getParameters(String param)
	{
		String[] p = null;
		try {
			// Fetch multiple parameter
			p = m_multiparams.get(param);

			if(p==null){
				// Then fetch simple parameter (transform into String[])
				String sp = m_params.get(param);
				// A simple value is wrapped as a one-element array.
				p = sp==null ? null : new String[] { sp };
			}
		} catch (Exception e) {
			p = null;
		}

		return p;
	}

	/**
	 * Gets parameter value (as a boolean)
	 * @param param Parameter name
	 * @return Parameter value
	 */
	public boolean getBooleanParameter(String param)
	{
		return Tool.parseBoolean(getParameter(param), false);
	}

	/**
	 * Gets parameter value (as a boolean)
	 * @param param Parameter name
	 * @param def Default value
	 * @return Parameter value
	 */
	public boolean getBooleanParameter(String param, boolean def)
	{
		return Tool.parseBoolean(getParameter(param), def);
	}

	/**
	 * Gets parameter value (as an int)
	 * @param param Parameter name
	 * @return Parameter value
	 */
	public int getIntParameter(String param)
	{
		// Values come from getParameter, so a simple parameter wins over a multiple one and only
		// the first multiple value is parsed.
		return Tool.parseInt(getParameter(param), 0);
	}

	/**
	 * Gets parameter value (as an int)
	 * @param param Parameter name
	 * @param def Default value
	 * @return Parameter value
	 */
	public int getIntParameter(String param, int def)
	{
		return Tool.parseInt(getParameter(param), def);
	}

	/**
	 * Gets parameter value (as a long)
	 * @param param Parameter name
	 * @return Parameter value
	 */
	public long getLongParameter(String param)
	{
		return Tool.parseLong(getParameter(param), 0L);
	}

	/**
	 * Gets parameter value (as a long)
	 * @param param Parameter name
	 * @param def Default value
	 * @return Parameter value
	 */
	public long getLongParameter(String param, long def)
	{
		return Tool.parseLong(getParameter(param), def);
	}

	/**
	 * Gets parameter value (as a float)
	 * @param param Parameter name
	 * @return Parameter value
	 */
	public float getFloatParameter(String param)
	{
		return Tool.parseFloat(getParameter(param), 0.0f);
	}

	/**
	 * Gets parameter value (as a float)
	 * @param param Parameter name
	 * @param def Default value
	 * @return Parameter value
	 */
	public float getFloatParameter(String param, float def)
	{
		return Tool.parseFloat(getParameter(param), def);
	}

	/**
	 * Gets parameter value (as a double)
	 * @param param Parameter name
	 * @return Parameter value
	 */
	public double getDoubleParameter(String param)
	{
		return Tool.parseDouble(getParameter(param), 0.0);
	}

	/**
	 * Gets parameter value (as a double)
	 * @param param Parameter name
	 * @param def Default value
	 * @return Parameter value
	 */
	public double getDoubleParameter(String param, double def)
	{
		return Tool.parseDouble(getParameter(param), def);
	}

	/**
	 * Get names of parameters with the specified prefix, null if no such parameters exist
	 * @param prefix Name prefix
	 * @return Parameter names
	 */
	public String[] getPrefixParameterNames(String prefix)
	{
		List<String> v = new ArrayList<String>();
		try {
			// Only multiple parameter names are searched; simple parameters with the prefix are
			// not found. A null prefix is swallowed by the catch, giving null.
			for (String key : m_multiparams.keySet()) {
				if (key.startsWith(prefix)) v.add(key);
			}
		} catch (Exception e) {
			// NOP;
		}

		// Returns null rather than an empty array when nothing matches.
		if (v.isEmpty()) return null;
		String[] p = new String[v.size()];
		for (int i = 0; i < p.length; i++) p[i] = v.get(i);
		return p;
	}

	/**
	 * Tests if some parameters with the specified prefix exist
	 * @param prefix Name prefix
	 * @return True if some parameters exist, false else
	 */
	public boolean hasPrefixParameters(String prefix)
	{
		// Unlike getPrefixParameterNames, a null prefix makes startsWith throw to the caller here.
		for (String key: m_multiparams.keySet()) {
			if (key.startsWith(prefix)) return true;
		}
		return false;
	}

	/**
	 * Get parameter with the specified prefix, null if no such parameters exist
	 * @param prefix Name prefix
	 * @return Parameter value
	 */
	public String[] getPrefixParameters(String prefix)
	{
		List<String> v = new ArrayList<String>();
		try {
			// Values of all matching names are concatenated in insertion order. E.g. with prefix
			// "f_", f_a=[x,null] and f_b=[y] give [x,y].
			for (String key : m_multiparams.keySet()) {
				if (key.startsWith(prefix)) {
					// Get the parameter and remove null can be if parameter is [ "foo", null, "bar", null ]
					String[] p = m_multiparams.get(key);
					for (int i = 0; i < p.length; i++) {
						if (p[i] != null) v.add(p[i]);
					}
				}
			}
		} catch (Exception e) {
			// NOP;
		}

		if (v.isEmpty()) return null;
		String[] p = new String[v.size()];
		for (int i = 0; i < p.length; i++) p[i] = v.get(i);
		return p;
	}

	/**
	 * Gets a document parameter
	 * @param param Parameter name
	 */
	public DocParam getDocument(String param)
	{
		if (param == null) return null;
		return m_docparams.get(param);
	}

	/**
	 * Removes a parameter
	 * @param param Parameter name
	 */
	public void remove(String param)
	{
		if (param == null) return;
		// Clears the name from all three maps, since the setters let one name live in several of
		// them.
		m_params.remove(param);
		m_multiparams.remove(param);
		m_docparams.remove(param);
	}

	@Override
	public String toString()
	{
		// Only document paths are printed, never their content. Entries appear in insertion order
		// because the maps are LinkedHashMaps.
		StringBuilder str = new StringBuilder("Root: "+m_root);
		str.append("\nLocation: "+m_location);
		str.append("\nSimple parameters:");
		for (String key : m_params.keySet()) {
			str.append("\n\t" + key + " = [" + m_params.get(key) + "]");
		}
		str.append("\nMultiple parameters:");
		for (String key : m_multiparams.keySet()) {
			String[] vals = m_multiparams.get(key);
			str.append("\n\t" + key + " = ");
			for (int j=0; j<vals.length; j++) {
				str.append((j==0?"":",") + "[" + vals[j] + "]");
			}
		}
		str.append("\nDocument parameters:");
		for (String key : m_docparams.keySet()) {
			DocParam d = m_docparams.get(key);
			str.append("\n\t" + key + " = [" + d.path + "]");
		}

		return str.toString();
	}
	
	public JSONObject toJSONObject()
	{
		JSONObject params = new JSONObject();
		
		if (!Tool.isEmpty(m_params)) {
			for(String n : m_params.keySet()) {
				// Fill param
				if (m_params.get(n) != null) {
					// Null simple values are skipped, so a name set to null leaves room for a
					// multiple or document entry of that name.
					params.put(n, m_params.get(n));
				}
			}
		}
		
		if (!Tool.isEmpty(m_multiparams)) {
			for(String n : m_multiparams.keySet()) {
				// Fill param
				if (!params.has(n) && m_multiparams.get(n) != null) {
					params.put(n, new JSONArray(m_multiparams.get(n)));
				}
			}
		}
		
		if (!Tool.isEmpty(m_docparams)) {
			for(String n : m_docparams.keySet()) {
				// Fill param
				if (!params.has(n) && m_docparams.get(n) != null) {
					try {
						Parameters.DocParam d = m_docparams.get(n);
						String path = d.path==null ? "" : d.path;
						String data = "";
						// In-memory data is preferred over the temporary file, and an empty string
						// is used when neither exists. A file is read whole and grows by about 4/3
						// once encoded, e.g. 3 MB becomes 4 MB of text.
						if (d.data != null)
							data = new String(Base64Tool.encode(d.data));
						else if (d.tmpFile != null)
							data = new String(Base64Tool.encode(FileTool.readFileAsBytes(d.tmpFile)));
						// Documents are only added when neither a simple nor a multiple parameter
						// already uses the name.
						params.put(n, new JSONObject().put("path", path).put("data", data));
					} catch(IOException e) {
						// Ignore invalid doc params
					}
				}
			}
		}
		
		// Output shape: {"location":..., "baselocation":..., "parameters":{...}}.
		return new JSONObject().put("location", getLocation()).put("baselocation", getBaseLocation()).put("parameters", params);
	}
	
	public String toJSON(){
		return toJSONObject().toString();
	}
	
	// ------------------------------------------------------------------------
	// Time methods
	// ------------------------------------------------------------------------
	
	protected long m_time;
	
	public void setTime()
	{
		// setTime starts the timer, and getElapsedTime returns milliseconds since that call.
		// Before any setTime, m_time is 0, so the result is the current epoch time.
		m_time = (new Date()).getTime();
	}
	
	public long getElapsedTime()
	{
		return (new Date()).getTime()-m_time;
	}
}
