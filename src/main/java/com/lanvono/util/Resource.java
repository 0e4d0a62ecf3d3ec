package com.lanvono.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Resource of the cache (row of table <code>m_resource</code>: image, icon, style, script, set...)
 * <p>Its content is either a document (<code>m_document</code> row ID) or bytes held in memory,
 * e.g. a generated script or an icon extracted from an icon set.
 * A resource may hold sub-resources (icons of an icon set).
 */
public class Resource implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_id;
	private String m_code;
	private String m_type;
	private String m_docId;
	private byte[] m_data;
	private boolean m_cached;
	private List<Resource> m_resources = null;
	/** Document (kept when the resource is cached) */
	private transient DocumentDB m_document = null;
	/** File holding the in-memory content */
	private transient File m_file = null;

	/**
	 * Resource stored as a document
	 * @param id resource row ID
	 * @param code resource code
	 * @param type resource type (IMG, ICO, CSS, JS, HTML, MD, SET, OTHER)
	 * @param docId document ID
	 * @param cached cached indicator
	 */
	public Resource(String id, String code, String type, String docId, boolean cached) {
		m_id = id;
		m_code = code;
		m_type = type;
		m_docId = docId;
		m_cached = cached;
	}

	/**
	 * Resource held in memory
	 * @param id resource ID
	 * @param code resource code
	 * @param type resource type
	 * @param data content
	 * @param cached cached indicator
	 */
	public Resource(String id, String code, String type, byte[] data, boolean cached) {
		m_id = id;
		m_code = code;
		m_type = type;
		m_data = data;
		m_cached = cached;
	}

	/** @return resource ID */
	public String getId() { return m_id; }
	/** @return resource code */
	public String getCode() { return m_code; }
	/** @return resource type */
	public String getType() { return m_type; }
	/** @return cached indicator (clients may keep it) */
	public boolean getCached() { return m_cached; }

	/** @return sub-resources or null */
	public List<Resource> getResources() { return m_resources; }

	/**
	 * Add a sub-resource
	 * @param r resource
	 */
	public synchronized void addResource(Resource r) {
		if (m_resources == null) m_resources = new ArrayList<>();
		m_resources.add(r);
	}

	/**
	 * Get the resource document
	 * @param g grant
	 * @return document or null if none
	 */
	public synchronized DocumentDB getDocument(Grant g) {
		if (m_document != null && (m_file == null || m_file.exists()))
			return m_document;
		DocumentDB doc = null;
		if (m_data != null) {
			try {
				File dir = new File(g.getTmpDir() != null ? g.getTmpDir() : Globals.SYSTEM_TMP_DIR);
				dir.mkdirs();
				String ext = getExtension();
				File f = File.createTempFile("res-", "." + ext, dir);
				try (FileOutputStream out = new FileOutputStream(f)) {
					out.write(m_data);
				}
				m_file = f;
				String name = m_code.replaceAll(".*/", "") + "." + ext;
				doc = new DocumentDB(name, f.getAbsolutePath(), DocumentDB.getMIME(name), m_data.length, 1);
				doc.setBytes(m_data);
				// The file is the content: always kept
				m_document = doc;
			} catch (Exception e) {
				AppLog.error(getClass(), "getDocument", "Unable to write resource " + m_code, e, g);
			}
		} else {
			doc = DocumentDB.getDocument(m_docId, g);
			if (m_cached) m_document = doc;
		}
		return doc;
	}

	/**
	 * Get the resource content
	 * @param g grant
	 * @return bytes or null if none
	 */
	public byte[] getDocumentContent(Grant g) {
		if (m_data != null) return m_data;
		try {
			DocumentDB doc = getDocument(g);
			if (doc == null) return null;
			byte[] b = doc.getBytes();
			return b != null ? b : doc.getBytes(true);
		} catch (Exception e) {
			AppLog.error(getClass(), "getDocumentContent", "Unable to read resource " + m_code, e, g);
			return null;
		}
	}

	/**
	 * Clear the cached document (and its file) of this resource and its sub-resources
	 */
	public synchronized void clearCache() {
		m_document = null;
		if (m_file != null) {
			m_file.delete();
			m_file = null;
		}
		if (m_resources != null)
			for (Resource r : m_resources) r.clearCache();
	}

	/** File extension of the in-memory content, from the type or the content itself */
	private String getExtension() {
		if ("JS".equals(m_type)) return "js";
		if ("CSS".equals(m_type)) return "css";
		if ("HTML".equals(m_type)) return "html";
		if ("MD".equals(m_type)) return "md";
		byte[] b = m_data;
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
		if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "jpg";
		if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "gif";
		String s = new String(b, 0, Math.min(b.length, 256)).trim();
		if (s.startsWith("<") && s.contains("<svg")) return "svg";
		return "bin";
	}
}
