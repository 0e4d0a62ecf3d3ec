/*
 * Describes a script shared across the application: its id, name, owning module, a type code and a
 * link to a document whose bytes supply the source text when no source was set directly. Each text
 * field is kept as a StringIntern made by StringIntern.get and read back through
 * StringIntern.getValue. getSource loads the document lazily through getDoc and stores the decoded
 * text, so later calls and toString reuse it.
 */
package com.lanvono.util;

import com.lanvono.util.tools.StringIntern;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Shared script descriptor
 */
public class SharedScript implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TYPE_SCRIPT = "JSR";
	public static final String TYPE_SQL = "SQL";
	public static final String TYPE_LIB = "LIB";
	public static final String TYPE_OTHER = "OTH";

	/**
	 * Builds a descriptor for a known script. The type always starts as TYPE_SCRIPT and can be
	 * changed later with setType.
	 */
	public SharedScript(String id, String code, String moduleId, String moduleName, String docId) {
		this.setId(id);
		this.setName(code);
		this.setModuleId(moduleId);
		this.setModuleName(moduleName);
		this.setType(TYPE_SCRIPT);
		this.m_docId = StringIntern.get(docId);
	}

	/**
	 * Builds a descriptor known only by its document id. Id, name and module fields stay null
	 * until they are set.
	 */
	public SharedScript(String docId) {
		this.setId(null);
		this.setName(null);
		this.setModuleId(null);
		this.setModuleName(null);
		this.setType(TYPE_SCRIPT);
		this.m_docId = StringIntern.get(docId);
	}

	// Id
	protected StringIntern m_id = null;
	public void setId(String id) { this.m_id = StringIntern.get(id); }
	public String getId() { return StringIntern.getValue(this.m_id); }

	// Document id
	protected StringIntern m_docId = null;
	protected DocumentDB m_doc;
	public void setDocId(String id) { this.m_docId = StringIntern.get(id); }
	public String getDocId() { return StringIntern.getValue(this.m_docId); }
	/**
	 * Loads the document on the first call and caches it. Later calls return the cached object
	 * whatever grant they pass.
	 */
	public DocumentDB getDoc(Grant g) {
		if(this.m_doc==null)
			this.m_doc = DocumentDB.getDocument(this.m_docId.getValue(), g);
		return this.m_doc;
	}

	// Name
	protected StringIntern m_name = null;
	public void setName(String n) { this.m_name = StringIntern.get(n); }
	public String getName() { return StringIntern.getValue(this.m_name); }

	// Module id
	protected StringIntern m_moduleId = null;
	public void setModuleId(String id) { this.m_moduleId = StringIntern.get(id); }
	public String getModuleId() { return StringIntern.getValue(this.m_moduleId); }

	// Module name
	protected StringIntern m_module = null;
	public void setModuleName(String n) { this.m_module = StringIntern.get(n); }
	public String getModuleName() { return StringIntern.getValue(this.m_module); }

	// Type
	protected StringIntern m_type = null;
	public void setType(String type) { this.m_type = StringIntern.get(type); }
	public String getType() { return StringIntern.getValue(this.m_type); }

	// Source
	protected StringIntern m_source = null;
	public void setSource(String s) { this.m_source = StringIntern.get(s); }
	/**
	 * Returns the stored source when there is one. Otherwise, if a document id exists, it reads
	 * the document bytes, converts them to text and stores the result, so the document is read
	 * once. Null bytes make it return null without storing anything, so the next call tries again.
	 * Load errors are logged and the still-empty stored source is returned.
	 */
	public String getSource(Grant g) {
		if(Tool.isEmpty(this.m_source) && !Tool.isEmpty(this.m_docId)) {
			try {
				this.getDoc(g);
				byte[] data = this.m_doc.getBytes(true);
				if(data==null)
					return null;
				this.m_source = StringIntern.get(Tool.toString(data));
			} catch(Exception e) {
				AppLog.error(this.getClass(), "getSource", "Load source error: "+(this.m_doc!=null ? this.m_doc.getPath() : this.getDocId()), e, g);
			}
		}
		return StringIntern.getValue(this.m_source);
	}

	@Override
	public String toString() {
		JSONObject o = new JSONObject();
		return o.put("id", this.getId())
				.put("name", this.getName())
				.put("type", this.getType())
				.put("source", this.m_source==null?"":StringIntern.getValue(this.m_source))
				.toString();
	}
}
