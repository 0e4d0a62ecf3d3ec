/*
 * Reads an import document through SAX callbacks and rebuilds each top-level object element as an
 * ObjectXML. Each time a root-level data element closes, its data goes to Interface.importObject.
 * m_objects is a stack with the innermost object at index 0: object and oldobject elements push
 * onto it and pop off it as their tags open and close. Field tags append a tag to the current
 * object's first data, and later text and oldvalue attributes fill that tag. startProcess saves
 * and forces DIRECT_TRANSACTION, grants Link create and delete to admins and may clear the cache,
 * and endProcess reverses these steps. For a diff import that still has status 'T', endProcess
 * also calls Interface.moduleDelete with m_hash.
 */
package com.lanvono.util.integration;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.Interface;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Import XML SAX parser
 */
public class SAXImportXML extends SimpleSAXParserAdapter {
	private static final long serialVersionUID = 1L;

	/** Grant */
	private Grant m_grant = null;

	/** Objects and stack */
	private List<ObjectXML> m_objects = null;
	
	/** Current field */
	private ObjectField m_currentField = null;

	/** Current path */
	private String m_currentPath = null;

	/** docdir */
	private String m_docdir = null;

	/** clearcache */
	private String m_clearcache = null;

	/** Atomic flag */
	private boolean m_atomic = false;

	/**
	 * Passed to every importObject call and to moduleDelete; it stays null with the no-argument
	 * and one-argument constructors.
	 */
	private Map<String, String> m_hash;

	/**
	 * Value of the _IMPORT_MODULE_ parameter read in startProcess; only "diff" triggers the module
	 * deletion in endProcess.
	 */
	private String m_diff;

	/**
	 * Saved so endProcess can put back the previous DIRECT_TRANSACTION value, even when it was
	 * null.
	 */
	private String m_directTran;

	/**
	 * Set to true when a root object opens and cleared by any failed import under it, so the OK
	 * log line is written only when every data element of that object was imported.
	 */
	private boolean m_objectOk;

	/**
	 * Import SAX parser constructor
	 */
	public SAXImportXML() {
		this(null, null);
	}

	/**
	 * Import SAX parser constructor
	 * @param docdir Document directory
	 */
	public SAXImportXML(String docdir) {
		this(docdir, null);
	}

	/**
	 * Import SAX parser constructor
	 * @param docdir Document directory
	 * @param h Objects hash map to delete non existent objects
	 */
	public SAXImportXML(String docdir, Map<String, String> h) {
		m_docdir = docdir;
		m_hash = h;
	}
	
	/**
	 * Set from the atomic attribute on the lanvono root element; importObj reads it to decide
	 * whether later objects are skipped after a failure.
	 */
	public boolean isAtomic() { return m_atomic; }

	@Override
	public void startProcess() throws Exception, InterruptedException {
		// Every later callback uses this grant, so startProcess has to run before any tag is
		// processed.
		m_grant = getGrant();
		if (m_grant.hasResponsibility(Globals.getAdminGroup())) {
			m_grant.addAccessCreate("Link");
			m_grant.addAccessDelete("Link");
		}
		// Importing module ?
		m_diff = m_grant.getParameter("_IMPORT_MODULE_");
		// Clear cache before import
		if ("before".equals(m_clearcache) || "both".equals(m_clearcache))
			m_grant.clearCache(true, true, 0);
		// Set direct tran to NO
		m_directTran = m_grant.getParameter("DIRECT_TRANSACTION");
		// Forced to "no" for the whole import.
		m_grant.setParameter("DIRECT_TRANSACTION", "no");
	}

	@Override
	public void endProcess() throws Exception, InterruptedException {
		// Admin only
		if (m_grant.hasResponsibility(Globals.getAdminGroup())) {
			m_grant.delAccessCreate("Link");
			m_grant.delAccessDelete("Link");
		}
		// Diff ?		
		if ("diff".equals(m_diff)) {
			AppLog.info(Interface.class, "importXML", "Import: diff requested...", m_grant);
			// importObj sets status 'E' on any failure, so one failed object skips the deletion
			// and keeps the existing configuration.
			if (getStatus() == 'T')
				Interface.moduleDelete(m_grant, m_hash, getLogWriter());
			else
				AppLog.error(
					SAXImportXML.class,
					"endProcess",
					"Import contains errors: diff is aborted to preserve the previous configuration. Fix the module and re-import.",
					null,
					m_grant
				);
		}

		// Reset direct tran
		m_grant.setParameter("DIRECT_TRANSACTION", m_directTran);

		// Clear cache after import
		if ("after".equals(m_clearcache) || "both".equals(m_clearcache))
			m_grant.clearCache(true, true, 0);
	}

	@Override
	public void startTagProcess(String uri, String localName, String qName, String path)
		throws Exception, InterruptedException {
		m_currentPath = path;
		if ("object".equals(localName)) {
			// A null stack means this is a root object, and a fresh stack is started for it.
			if (m_objects == null) {
				m_objectOk = true;
				m_objects = new ArrayList<>();
				m_objects.add(new ObjectXML());
			} else {
				// A nested object reuses the placeholder ObjectXML that an object-typed field tag
				// attached to the parent's last tag, so the nested content lands inside that tag.
				ObjectXML sub = m_objects.get(0).getData(0).getLastTag().getObject();
				m_objects.add(0, sub);
			}
		} else if ("oldobject".equals(localName)) {
			// An oldobject attaches a fresh ObjectXML as the old object of the last tag and is
			// pushed, so its name and data elements fill it.
			if (m_objects != null) {
				ObjectXML old = new ObjectXML();
				m_objects.get(0).getData(0).getLastTag().setOldObject(old);
				m_objects.add(0, old);
			}
		} else if(path.endsWith("/object/name") || path.endsWith("/object/action") || path.endsWith("/data/_source_")) {
			// nop
		} else if(path.endsWith("/object/data")) {
			// After a root import clears the data list, this new DataXML becomes index 0, which
			// every getData(0) lookup relies on.
			if(m_objects!=null && m_objects.size()>0)
				m_objects.get(0).addData(new DataXML());
		} else if (m_objects != null && m_objects.size() > 0 && !Tool.isTimestampField(localName)) {
			ObjectXML obj = m_objects.get(0);
			DataXML data = obj.getData(0);
			if (data != null) {
				ObjectDB object = m_grant.getBatchObject(obj.getName());
				// Unknown names leave m_currentField null, so their text and oldvalue attribute
				// are ignored.
				m_currentField = object.getInput(localName, false);
				if (m_currentField != null) {
					ObjectField pf = object.getRootField(m_currentField);
					// A sub-field counts as a functional key only when it and its root field are
					// both keys; if the root field is not a key, the result is false even when the
					// field itself is one.
					boolean functKey= pf!=null ? pf.isFunctId()&&m_currentField.isFunctId() : m_currentField.isFunctId();
					// An object-typed field gets an empty ObjectXML that a following object
					// element fills.
					if (m_currentField.getType() == ObjectField.TYPE_OBJECT)
						data.add(localName, "", new ObjectXML(), functKey, null);
					else
						data.add(localName, "", functKey,  null, m_currentField.getType(), null, null);
				}
			}
		}
	}

	@Override
	public void endTagProcess(String uri, String localName, String qName, String path) throws Exception, InterruptedException {
		if ("object".equals(localName)) {
			if (m_objects != null) {
				// A size below 2 means the root object is closing, so the stack is dropped and the
				// next object element starts a new one.
				if (m_objects.size() < 2) {
					if(m_objectOk) AppLog.log("ICOREIO001", SAXImportXML.class, "endTagProcess", "Import object " + m_objects.get(0).getName() + ", status = OK", null, m_grant);
					m_objects = null;
				} else
					m_objects.remove(0);
			}
		} else if ("oldobject".equals(localName)) {
			if (m_objects != null) {
				m_objects.remove(0);
			}
		} else if(path.endsWith("/object/name") || path.endsWith("/object/action") || path.endsWith("/data/_source_")) {
			// nop
		} else if(path.endsWith("/object/data")) {
			if (m_objects != null && m_objects.size() > 0) {
				ObjectXML obj = m_objects.get(0);
				DataXML data = obj.getData(0);
				if (data != null) {
					ObjectDB object = m_grant.getBatchObject(obj.getName());
					// Set directly the functional keys
					List<ObjectField> fs = object.getFunctId();
					for(int i=0; i<fs.size(); i++) {
						ObjectField f = fs.get(i);
						// Functional keys absent from the imported data are added with the field's
						// default evaluated on the batch object, so the key is always complete.
						if(!data.getFunctKeys().containsKey(f.getInput()))
							data.add(f.getInput(), f.evalDefault(object), true, null, 3, null, null);
					}
					// Process at the root object level
					if (m_objects.size() == 1) {
						importObj(obj);
						// Clearing makes room for the next data element of the same object to take
						// index 0.
						obj.getData().clear(); // do NOT set data to null here because of recursion
					}
				}
			}
		} else
			m_currentField = null;
	}

	@Override
	public void processValue(String value) throws Exception, InterruptedException {
		// Text outside any tag seen so far is ignored.
		if(m_currentPath==null) return;
		if(value==null)
			value = "";
		else
			value = value.trim();
		if (m_currentPath.endsWith("object/name")) {
			if (m_objects != null && m_objects.size() > 0 && value.length() > 0)
				m_objects.get(0).setName(value);
		} else if (m_currentPath.endsWith("object/action")) {
			if (m_objects != null && m_objects.size() > 0 && value.length() > 0)
				m_objects.get(0).setAction(value);
		} else if (m_currentPath.endsWith("data/_source_")) {
			if (m_objects != null && m_objects.size() > 0 && value.length() > 0) {
				DataXML data = m_objects.get(0).getData(0);
				if (data != null)
					data.setSource(value);
			}
		} else if (m_currentField != null && m_objects != null && m_objects.size() > 0) {
			DataXML data = m_objects.get(0).getData(0);
			if (data != null) {
				TagXML tag = data.getLastTag();
				if (tag != null) {
					// A non-empty document value is also kept as the tag's doc. Long string,
					// notepad and HTML values get their line endings fixed, and every value is
					// then stored on the last tag.
					if (m_currentField.isDocument() && !Tool.isEmpty(value))
						tag.setDoc(value);
					else if(m_currentField.getType()==ObjectField.TYPE_LONG_STRING || m_currentField.getType()==ObjectField.TYPE_NOTEPAD || m_currentField.getType()==ObjectField.TYPE_HTML)
						value = Tool.fixCRLF(value);
					tag.setValue(value);
				}
			}
		}
	}

	@Override
	public void processAttribute(String uri, String localName, String qName, String value, String path)
		throws Exception, InterruptedException {
		if (path.endsWith("/object/action") && "if".equals(localName)) {
			if (m_objects != null && m_objects.size() > 0)
				m_objects.get(0).setIfExists(value);
		} else if (m_currentField != null && "oldvalue".equals(localName)) {
			if (m_objects != null && m_objects.size() > 0) {
				DataXML data = m_objects.get(0).getData(0);
				if (data != null)
					data.getLastTag().setOldValue(value);
			}
		} else if (path.equals("lanvono")) {
			if ("extdir".equals(localName))
				m_docdir = value;
			else if ("clearcache".equals(localName))
				m_clearcache = value;
			else if ("atomic".equals(localName))
				m_atomic = Tool.isTrue(value);
		}
	}
	
	/**
	 * Import XML object
	 * @param obj Object XML to import
	 */
	private void importObj(ObjectXML obj) {
		boolean ok = false;
		String local = null;
		// In atomic mode, once the status is no longer 'T', later objects are not imported; ok
		// stays false, so each of them is logged as KO with a null log.
		if(!isAtomic() || getStatus()=='T') {
			StringWriter localWriter = new StringWriter();
			PrintWriter localLog = new PrintWriter(localWriter);
			// The object's log goes to a local buffer so it can be copied to the main log and, on
			// failure, into the KO message.
			ok = Interface.importObject(m_grant, obj, m_hash, localLog, getErrorWriter(), m_docdir);
			localLog.close();
			local = localWriter.toString();
			getLogWriter().print(local);
		}
		if(!ok) {
			m_objectOk = false;
			AppLog.log("ECOREIO001", SAXImportXML.class, "importObject", "Import object " + obj.getName() + ", status = KO\n"+local, null, m_grant);
			setStatus('E');
		}
	}
}
