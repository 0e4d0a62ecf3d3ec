package com.lanvono.util;

import com.lanvono.util.tools.Base64Tool;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.HTMLTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Business object document representation (JDBC implementation)
 */
public class DocumentDB implements Serializable
{
	/**
	 * Keep this fixed so that serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 1L;

	/** Default document version */
    public static final int DEFAULT_DOCUMENT_VERSION = 0;
	
	/**
	 * Document unique identifier getter
	 * @return document ID
	 */
	public String getId() { return m_id; }

	/**
	 * Document unique identifier setter
	 * @param id document ID
	 */
	public void setId(String id) { m_id=id; }

	private String m_id = null;

	/**
	 * Document name getter
	 * @return document name
	 */
	public String getName() { return m_name; }

	/**
	 * Document name setter
	 * @param name document name
	 */
	public void setName(String name) { m_name=name; }

	private String m_name = null;

	/**
	 * Document path getter
	 * @return file path
	 * @deprecated use {@link #getPath()} instead
	 */
	@Deprecated
	public final String getRelativePath() {
		// The deprecation is logged on every call before delegating.
		AppLog.deprecation(getClass(), "getRelativePath", "getPath", false);
		return getPath();
	}
	
	/**
	 * Document path getter
	 * @return document relative path
	 */
	public String getPath() { return m_path; }

	/**
	 * Document path setter
	 * @param path document relative path
	 */
	public void setPath(String path) { m_path=path; }

	private String m_path = null;

	/**
	 * Error message (if any) getter
	 * @return error message
	 */
	public String getError() { return m_error; }

	/**
	 * Error message (if any) setter
	 * @param error error message
	 */
	public void setError(String error) { m_error=error; }

	private String m_error = null;

	/**
	 * Gets the extension from the document name if defined or the path otherwise
	 * @return file extension
	 */
	public String getExtension() {
		// The name takes precedence over the path, even when the name has no extension. The result
		// is null when both are null.
		return m_name!=null ? FileTool.getExtension(m_name) : ( m_path!=null ? FileTool.getExtension(m_path) : null ) ;
	}

	/** 
	 * Gets the text type from extension
	 * @return text type
	 */
	public String getTextTypeFromExtension() {
		// Only these extensions are renamed to text-type names. Any other extension is returned
		// unchanged, for example "css" stays "css".
		String ext = getExtension();
		if("htm".equals(ext)) return "html";
		if("js".equals(ext)) return "javascript";
		if("md".equals(ext)) return "markdown";
		if("pl".equals(ext)) return "perl";
		if("py".equals(ext)) return "python";
		if("rb".equals(ext)) return "ruby";
		if("bat".equals(ext)) return "batchfile";
		if("ps1".equals(ext)) return "powershell";
		return ext;
	}

	/**
	 * Returns the document as a file
	 * @return file
	 */
	public File getFile() { return DocTool.getFile(m_path); }

	/**
	 * Returns the document as an input stream
	 * @return input stream
	 */
	public InputStream getInputStream() throws Exception { return DocTool.readFile(m_path); }

	/**
	 * Returns the document as a byte array, bytes are loaded only in memory!
	 * @return document bytes
	 */
	public byte[] getBytes() { return m_bytes; }

	/**
	 * Returns the document as a byte array, bytes are loaded only in memory.
	 * When reading, the provided upload file is used by preference
	 * over the actual content referenced by the document path.
	 * @param read document read indicator
	 * @return document bytes
	 * @throws Exception document access failure
	 */
	public byte[] getBytes(boolean read) throws Exception {
		// When reading, a readable upload file replaces whatever is in memory. If that read fails
		// with an IOException, the stored path is read instead. The path is only read when nothing
		// is held in memory, so bytes already loaded are kept rather than re-read.
		if (read) {
			if (getUploadFile() != null)
			try {
				m_bytes = FileTool.readFileAsBytes(getUploadFile());
			} catch (IOException ioe) {
			}
			if (m_bytes == null)
				m_bytes = DocTool.readFileAsBytes(m_path);
		}
		return m_bytes;
	}

	/**
	 * Check if the document byte array is {@code null} or empty
	 * @return true if bytes are null or empty
	 */
	public boolean isEmpty() { return m_bytes == null || m_bytes.length == 0; }

	/**
	 * Sets the document byte arrays, only for in-memory documents
	 * @param b document bytes
	 */
	public void setBytes(byte[] b) { setBytes(b, false); }
	
	/**
	 * Sets the document byte arrays, only for in-memory documents
	 * @param b document bytes
	 * @param append iff true then append bytes to document instead of replacing them
	 */
	public void setBytes(byte[] b, boolean append) {
		// Appending null clears the content entirely. Appending to an empty document simply stores
		// b. For example, 3 held bytes plus 2 new bytes give a new 5-byte array with the old bytes
		// first.
		if (m_bytes!=null && append) {
			if (b!=null) {
				byte[] n=new byte[m_bytes.length+b.length];
				System.arraycopy(m_bytes,0,n,0,m_bytes.length);
				System.arraycopy(b,0,n,m_bytes.length,b.length);
				m_bytes=n;				
			} else {
				m_bytes=null;
			}
		} else {
			m_bytes=b;
		}
	}


	protected byte[] m_bytes = null;

	/**
	 * Returns the document upload temp file
	 * @return file
	 */
	public File getUploadFile() { return m_uploadFile; }

	/**
	 * Sets the document upload temp file
	 * @param file upload temp file
	 */
	public void setUploadFile(File file) { m_uploadFile = file; }
	
	protected File m_uploadFile = null;

	/**
	 * Returns the document upload temp input stream
	 * @return input stream
	 */
	public InputStream getUploadStream() { return m_uploadStream; }

	/**
	 * Sets the document upload temp input stream
	 * @param in input stream
	 */
	public void setUploadStream(InputStream in) { m_uploadStream = in; }
	
	protected InputStream m_uploadStream = null;
	
	/**
	 * Document unsafe URL getter
	 * @param cdisp Content Disposition (inline if null)
	 * @return URL (unsafe) to fetch the document content
	 */
	public String getURL(String cdisp) { return DocTool.getURL(this, cdisp, false, false); }

	/**
	 * Gets the thumbnail path from the document static thumbnail method
	 * @return thumbnail file path
	 */
	public String getThumbnailPath() {
		return DocTool.getThumbnailPath(m_path);
	}
	
	/**
	 * Returns the document thumbnail as a file (not necessarily read yet)
	 * @return file
	 */
	public File getThumbnailFile() { return DocTool.getFile(getThumbnailPath()); }
	
	/**
	 * Returns the document thumbnail as a byte array, bytes are loaded only in memory if asked to.
	 * @param read document re-read indicator
	 * @return document bytes or null
	 * @throws Exception document access failure
	 */
	public byte[] getThumbnailBytes(boolean read) throws Exception {
		// With read false, or with no thumbnail path, the result is always null.
		byte[] bytes =null;
		String path = getThumbnailPath();
		if (path != null && read)
			bytes = DocTool.readFileAsBytes(path);
		return bytes;
	}

	/**
	 * Returns the document thumbnail as an input stream
	 * @return input stream
	 */
	public InputStream getThumbnailInputStream() throws Exception {
		// Null when there is no thumbnail, rather than an empty stream.
		byte[] b = getThumbnailBytes(true);
		return b!=null ? new ByteArrayInputStream(b) : null;
	}

	/**
	 * Document thumbnail unsafe URL getter
	 * @param cdisp Content Disposition (inline if null)
	 * @return URL (unsafe) to fetch the document thumbnail content
	 */
	public String getThumbnailURL(String cdisp) { return DocTool.getURL(this, cdisp, false, true); }

	/**
	 * Returns the document content as a data URL
	 * @return data URL
	 * @param thumbnail fetch thumbnail instead
	 */
	public String getDataURL(boolean thumbnail) {
		try {
			// A thumbnail is always re-read. Document bytes are read only when none are in memory.
			// Any failure yields null rather than an exception.
			return HTMLTool.getDataURL(m_mime, thumbnail ? getThumbnailBytes(true) : getBytes(m_bytes == null));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Document mime type getter
	 * @return mime type
	 */
	public String getMIME() { return m_mime; }

	/**
	 * Document mime type setter
	 * @param mime type
	 */
	public void setMIME(String mime) { m_mime=mime; }

	private String m_mime = null;

	/**
	 * Gets the document content type
	 * @return content type
	 */
	public String getContentType() { return DocTool.getContentType(m_mime); }

	/**
	 * Gets the mime type given a path
	 * @param path path
	 * @return null (<em>unknown</em>) or mime type
	 */
	public static String getMIME(String path) { return DocTool.getMIMEType(path); }

	/**
	 * Gets the content type given a path
	 * @param path path
	 * @return null (<em>unknown</em>) or content type
	 */
	public static String getContentType(String path) { return DocTool.getContentType(DocTool.getMIMEType(path)); }
	
	/**
	 * @return inlined document
	 */
	public String inline() { return inline(this); } 
	
	/**
	 * @param d document
	 * @return inlined document
	 */
	public static String inline(DocumentDB d) {
		// Text, JSON and YAML MIME types are written as plain text. Anything else, including a
		// null MIME type, is written base64 with a "base64:" marker so parse() can tell the two
		// apart. Any failure is logged and yields null.
		String doc = null;
		try {
			byte[] b = d.getBytes(true);
			String mime = d.getMIME();
			doc = "DATA:" + d.getName() + ":";
			if (mime != null && (mime.startsWith("text/") || mime.equals("application/json")  || mime.equals("application/yaml")))
				doc += Tool.toString(b);
			else
				doc += "base64:" + Base64Tool.encodeBytes(b);
		} catch (Exception e) {
			AppLog.warning(DocumentDB.class, "inline", "Inline doc fault", e, null);
			doc = null;
		}
		return doc;
	}
	
	/**
	 * @param doc inlined document
	 * @return parsed document path and data (not read) fields, can be {@code null} if inlined document is malformed
	 */
	public static Object[] parse(String doc) {
		// An inline document has the form "DATA:<name>:<content>", as built by inline(); any other
		// string is returned as a path with null data. The second colon ends the name, so a name
		// containing ':' is split there, while the content may hold further colons.
		if (doc == null) return null;
		if (doc.startsWith("DATA:")) {
			int s1 = doc.indexOf(':');
			int s2 = doc.indexOf(':', s1 + 1);
			// Because of the "DATA:" prefix, s1 is always 4, so this only checks that a second
			// colon exists. For example "DATA:a.txt:hello" gives path "a.txt" and the bytes of
			// "hello".
			if (s1 > 0 && s2 > s1) {
				String path = doc.substring(s1 + 1, s2);
				String content = doc.substring(s2 + 1);
				// 7 is the length of "base64:". Content without that prefix is taken as plain
				// text.
				byte[] data = content.startsWith("base64:") ? Base64Tool.decode(content.substring(7)) : Tool.toByteArray(content);
				return new Object[] { path, data };
			} else {
				AppLog.warning(DocumentDB.class, "parse", "malformed inline doc", null, null);
				return null;
			}
		} else {
			return new Object[] { doc, null };
		}
	}

	/**
	 * Document size getter
	 * @return size in bytes
	 */
	public long getSize() { return m_size; }

	/**
	 * Document size setter
	 * @param size in bytes
	 */
	public void setSize(long size) { m_size=size; }

	private long m_size = 0;

	/**
	 * Document (bookshelf) version getter
	 * @return version
	 */
	public int getVersion() { return m_vers; }

	private int m_vers = 0;
	
	/**
	 * Document last update getter
	 * @return last update timestamp
	 */
	public String getLastUpdated() { return m_lastupd; }

	protected String m_lastupd = null;
	

	/**
	 * Document bookshelf name getter
	 * @return bookshelf name
	 */
	public String getBookshelfName() { return m_bookshelf; }

	private String m_bookshelf = null;

	/**
	 * Document creator ID (if any) getter
	 * @return creator ID
	 */
	public String getRespId() { return m_resp_id; }  

	private String m_resp_id = null;

	/**
	 * Document creator login (if any) getter
	 * @return creator login
	 */
	public String getRespLogin() { return m_resp_login; }  

	private String m_resp_login = null;

	/**
	 * Document on demand indicator getter
	 * @return indicator
	 */
	public boolean isOnDemand() { return m_ondemand; }

	private boolean m_ondemand = false;

	/**
	 * Gets the access groups
	 * @return groups
	 */
	public List<String> getAccessGroup() {
		// Returns a new list of group names, so changing it does not affect the grants. The list
		// is empty when there are no groups.
		List<String> a = new ArrayList<String>();
		if (m_groups != null)
			for (Map.Entry<String,String> entry : m_groups.entrySet())
				a.add(entry.getKey());
		return a;
	}

	/**
	 * Gets the access value for a group at a request level
	 * @param group group
	 * @param grt Delete, Create, Update or Select
	 * @return boolean value
	 */
	public boolean isGroupGrant(String group, char grt) {
		// grt is searched as a single character anywhere in the group's grant string. For example,
		// a stored "CRU" grants 'U' but not 'D'. An unknown group or no groups gives false.
		if (group == null || m_groups == null)
			return false;
		String d = m_groups.get(group);
		if (d == null)
			return false;
		return d.indexOf(grt) >= 0;
	}

	private HashMap<String,String> m_groups = null;
	
	/**
	 * Get (custom) fields embedded in the document (if any)
	 * @return fields
	 */
	public Map<String,String> getFields() { return m_fields; }
	
	private HashMap<String,String> m_fields = null;

	/**
	 * Gets the reference object (if any)
	 * @return object name
	 */
	public String getObjectRef() { return m_objectRef; }
	
	/**
	 * Sets the reference object (if any)
	 * @param object name
	 */
	public void setObjectRef(String object) { m_objectRef=object; }
	
	private String m_objectRef = null;
	
	/**
	 * Gets the reference field (if any)
	 * @return field name
	 */
	public String getFieldRef() { return m_fieldRef; }

	/**
	 * Sets the reference field (if any)
	 * @param field name
	 */
	public void setFieldRef(String field) { m_fieldRef=field; }
	
	private String m_fieldRef = null;
	
	/**
	 * Gets the reference row ID (if any)
	 * @return row ID
	 */
	public String getRowIdRef() { return m_rowIdRef; }
	
	/**
	 * Sets the reference row ID (if any)
	 * @param rowId row ID
	 */
	public void setRowIdRef(String rowId) { m_rowIdRef=rowId; }
	
	private String m_rowIdRef = null;

	/** 
	 * Complete DocumentDB constructor
	 * @param name file name
	 * @param rpath file path
	 * @param mime mime type
	 * @param size size
	 * @param vers version
	 * @param index bookshelf version
	 * @param respId creator ID
	 * @param respLogin creator login
	 * @param groups access groups
	 * @param fields custom fields (optional)
	 * @param ondemand on demand indicator 
	 * @param objName reference object name (optional)
	 * @param fldName reference field name (optional)
	 * @param rowId reference row ID (optional)
	 * @param lastupd last update timestamp
	 */
	public DocumentDB(String name, 
					  String rpath, 
					  String mime, 
					  long size,
					  int vers,
					  String index,
					  String respId,
					  String respLogin,
					  Map<String,String> groups,
					  Map<String,String> fields,
					  boolean ondemand,
					  String objName,
					  String fldName,
					  String rowId,
					  String lastupd) { 
		m_name = name;
		m_path = rpath;
		m_mime = mime;
		m_bookshelf = index;
		m_size = size;
		m_vers = vers;
		m_resp_id = respId;
		m_resp_login = respLogin;
		// The maps are stored as given, not copied. Passing a Map that is not a HashMap throws
		// ClassCastException, while null is accepted.
		m_groups = (HashMap<String,String>)groups;
		m_fields = (HashMap<String,String>)fields;
		m_ondemand = ondemand;
		m_objectRef = objName;
		m_fieldRef = fldName;
		m_rowIdRef = rowId;
		m_lastupd = lastupd;
	}

	/**
	 * Simple DocumentDB constructor
	 * @param name file name
	 * @param rpath file path
	 * @param mime mime type
	 * @param size file size
	 * @param vers file version
	 */
	public DocumentDB(String name, String rpath, String mime, long size, int vers) {
		// Bookshelf, creator, groups, fields, references and last update stay null, and on-demand
		// is false.
		this(name, rpath, mime, size, vers, null, null, null, null, null, false, null, null, null, null);
	}
	
	/** 
	 * DocumentDB imported from byte array
	 * @param docId document ID
	 * @param path document path
	 * @param b byte array
	 * @param objName reference object name (optional)
	 * @param fieldName reference field name (optional)
	 * @param rowId reference row ID (optional)
	 */
	public DocumentDB(String docId, String path, byte[] b, String objName, String fieldName, String rowId) { 
		m_id = docId;
		m_path = path; 
		m_objectRef = objName;
		m_fieldRef = fieldName;
		m_rowIdRef = rowId;
		m_bytes = b;
		// Size follows the byte array: 0 for null. The file and stream constructors leave size at
		// 0 and load no bytes.
		m_size = b!=null ? b.length : 0;
	}


	/** 
	 * DocumentDB imported from temporary file
	 * @param docId document ID
	 * @param path document path
	 * @param tmpFile temporary file
	 * @param objName reference object name (optional)
	 * @param fieldName reference field name (optional)
	 * @param rowId reference row ID (optional)
	 */
	public DocumentDB(String docId, String path, File tmpFile, String objName, String fieldName, String rowId) { 
		m_id = docId;
		m_path = path; 
		m_objectRef = objName;
		m_fieldRef = fieldName;
		m_rowIdRef = rowId;
		// The temp file is not read here. getBytes(true) reads it later, in preference to the
		// path.
		m_uploadFile = tmpFile;
	}

	/** 
	 * DocumentDB imported from stream
	 * @param docId document ID
	 * @param path document path
	 * @param stream input stream
	 * @param objName reference object name (optional)
	 * @param fieldName reference field name (optional)
	 * @param rowId reference row ID (optional)
	 */
	public DocumentDB(String docId, String path, InputStream stream, String objName, String fieldName, String rowId) { 
		m_id = docId;
		m_path = path; 
		m_objectRef = objName;
		m_fieldRef = fieldName;
		m_rowIdRef = rowId;
		m_uploadStream = stream;
	}

	/**
	 * Gets the document row ID based on search condition
	 * @param condition document condition
	 * @return row ID
	 */
	public static String getDocumentIdFromCondition(String condition) {
		// Runs as the system admin, so the caller's rights do not apply. The condition is
		// concatenated unchanged into the search spec, so callers must escape any values they put
		// in it. The original spec is restored after the search because the temporary object is
		// shared.
		ObjectDB ds = Grant.getSystemAdmin().getTmpObject("DocumentSystem");
		ds.resetFilters();
		String searchSpec = ds.getSearchSpec();
		ds.setSearchSpec(searchSpec+" and ("+condition+")");
		List<String[]> l = ds.search(false);
		ds.setSearchSpec(searchSpec);
		// Returns the first column of the first matching row, or DEFAULT_ROW_ID when nothing
		// matches.
		if (!Tool.isEmpty(l))
			return l.get(0)[0];
		else
			return ObjectField.DEFAULT_ROW_ID;
	}

	/**
	 * Gets the document row ID based on file path
	 * @param path file path 
	 * @return row ID (if any)
	 */
	public static String getDocumentIdFromPath(String path) {
		// A thumbnail path is mapped back to its origin and matched as a prefix, so it resolves to
		// the owning document.
		if (DocTool.isThumbnailPath(path)) {
			path = DocTool.getThumbnailOrigin(path);
			return getDocumentIdFromCondition("t.dbd_path like '"+Tool.toSQL(path)+"%'");
		}
		return getDocumentIdFromCondition("t.dbd_path='"+Tool.toSQL(path)+"'");
	}

	/**
	 * Gets the document ID based on document name
	 * @param name document name
	 * @return row ID
	 */
	public static String getDocumentIdFromName(String name) {
		return getDocumentIdFromCondition("t.dbd_name='"+Tool.toSQL(name)+"'");
	}

	/** 
	 * Gets the document ID based on access grant & field
	 * @param g grant
	 * @param object object name
	 * @param field field name
	 * @param rowId row ID
	 * @return document ID
	 */
	public static String getDocumentId(Grant g, String object, String field, String rowId) {
		// Without object access, no lookup is made.
		if (!g.accessObject(object))
			return ObjectField.DEFAULT_ROW_ID;
		return getDocumentId(g.getTmpObject(object), field, rowId);
	}

	/** 
	 * Gets the document ID based on object & field
	 * @param obj object
	 * @param field field name
	 * @param rowId row ID
	 * @return document ID
	 */
	public static String getDocumentId(ObjectDB obj, String field, String rowId) {
		// An unknown field, or a row that cannot be selected, gives DEFAULT_ROW_ID. Otherwise the
		// value of the document field on that row is returned.
		ObjectField fld = obj.getField(field, false);
		if (fld==null)
			return ObjectField.DEFAULT_ROW_ID;
		if (!obj.selectWithoutFilters(rowId, false))
			return ObjectField.DEFAULT_ROW_ID;
		return fld.getValue();
	}

	/**
	 * Write the specified file with the document content
	 * @param docId document ID
	 * @param grant grant
	 * @param data data
	 * @deprecated use {@link DocTool#writeFile(String, byte[])}
	 */
	@Deprecated
	public static void write(String docId, Grant grant, byte[] data) {
		AppLog.deprecation(DocumentDB.class, "write", "DocTool.writeFile", false);
		if (docId == null || docId.length() == 0)
			return;
		// An ID that is not a plain integer stops here without querying.
		String id = toRowId(docId);
		if (id == null)
			return;
		String path = grant.simpleQuery("select dbd_path from m_document where row_id = " + id);
		if (path == null || path.length() == 0)
			return;
		write(path, data);
	}

	/**
	 * Write the specified file with the document content
	 * @param path file path
	 * @param data data
	 * @deprecated use {@link DocTool#writeFile(String, byte[])}
	 */
	@Deprecated
	public static void write(String path, byte[] data) {
		AppLog.deprecation(DocumentDB.class, "write", "DocTool.writeFile", false);
		try {
			DocTool.writeFile(path, data);
		} catch (Exception e) {
			AppLog.log("ECORED0001", DocumentDB.class, "write", new String[] { "Doc write error" }, e); 
		}
	}


	/**
	 * Select the document content
	 * @param docId document ID
	 * @return bytes or null
	 */
	public static byte[] select(String docId) {
		// Looks up the path as the system admin, with no rights check. A read failure is logged
		// and gives null.
		if (Tool.isEmpty(docId)) return null;
		String id = toRowId(docId);
		if (id == null) return null;
		String path = Grant.getSystemAdmin().simpleQuery("select dbd_path from m_document where row_id = " + id);
		return read(path);
	}

	/**
	 * Round-tripping through long keeps only a plain integer for the SQL text. For example " 0042
	 * " becomes "42". Non-numeric values, and values beyond the long range, return null.
	 */
	private static String toRowId(String docId) {
		try {
			return String.valueOf(Long.parseLong(docId.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Read the document (byte array) from the specified file and returns it
	 * @param path file path
	 * @return bytes or null
	 */
	public static byte[] read(String path) {
		try {
			return DocTool.readFileAsBytes(path);
		} catch (Exception e) {
			AppLog.log("ECORED0001", DocumentDB.class, "read", new String[] { "Doc read error" }, e); 
			return null;
		}
	}

	/**
	 * Reads the specified file
	 * @param docId document ID
	 * @return document content
	 */
	public static String toString(String docId) { return Tool.toString(select(docId)); }

	/**
	 * Reads the specified file and returns the stream encoded in base 64
	 * @param docId document ID
	 * @return documents content (or empty string in case of error)
	 */
	public static String toBase64(String docId) {
		byte[] b = select(docId);
		// An empty string, never null, when the document has no content or cannot be read.
		return b!=null ? new String(Base64Tool.encode(b)) : "";
	}

	/**
	 * Reads the specified file and returns the stream encoded in base 64
	 * @param docId document ID
 	 * @param g grant
	 * @return documents content (or empty string in case of error)
	 * @deprecated use {@link #toBase64(String)}
	 */
	@Deprecated
	public static String toBase64(String docId, Grant g) {
		AppLog.deprecation(DocumentDB.class, "toBase64(docId, grant)", "toBase64(docId)", false);
		return toBase64(docId);
	}

	/**
	 * Gets document info from a document ID
	 * @param docId document ID
	 * @param grant grant
	 * @return document object
	 */
	public static DocumentDB getDocument(String docId, Grant grant) {
		// DEFAULT_ROW_ID is treated like an empty ID: there is no document.
		if (Tool.isEmpty(docId) || ObjectField.DEFAULT_ROW_ID.equals(docId))
			return null;
		DocumentDB doc = null;
		try {
			doc = DocTool.getDocument(grant, docId, false, false);
		} catch(Exception e) {
			AppLog.log("ECORED0001", DocumentDB.class, "getDocument", new String[] { "Doc error" }, e); 
		}
		return doc;
	}
	
	/**
	 * Document access session parameter ID
	 */
	public static final String SESSION_DOC_ACCESS = "_SESSION_DOC_ACCESS_";

	/**
	 * Grant the session access to the specified document
	 * @param g grant
	 * @param docId document ID
	 */
	@SuppressWarnings("unchecked")
	public static void addAccess(Grant g, String docId) {
		// Synchronizing on the grant keeps concurrent requests of one session from losing updates
		// to the shared list. Duplicates are allowed, and the list is set back so that a newly
		// created one is stored.
		if (Tool.isEmpty(docId) || g==null || !g.isLoaded())
			return;
		synchronized (g) {
			ArrayList<String> v = (ArrayList<String>) g.getObjectParameter(SESSION_DOC_ACCESS);
			if (v == null)
				v = new ArrayList<String>();
			v.add(docId);
			g.setParameter(SESSION_DOC_ACCESS, v);
		}
	}

	/**
	 * Remove the session access on the specified document
	 * @param g grant
	 * @param docId document ID
	 */
	@SuppressWarnings("unchecked")
	public static void removeAccess(Grant g, String docId) {
		if (Tool.isEmpty(docId) || g==null || !g.isLoaded())
		    return;
		synchronized (g) {
			ArrayList<String> v = (ArrayList<String>) g.getObjectParameter(SESSION_DOC_ACCESS);
			if (v == null) return;
			// Only the first occurrence is removed, so an ID added twice stays accessible until it
			// is removed twice.
			v.remove(docId);
			g.setParameter(SESSION_DOC_ACCESS, v);
		}
	}
	
	/**
	 * Check the session access on the specified document
	 * @param g grant
	 * @param docId document ID
	 * @return iff true then access is granted
	 */
	@SuppressWarnings("unchecked")
	public static boolean checkAccess(Grant g, String docId) {
		if (Tool.isEmpty(docId) || g==null || !g.isLoaded())
			return false;
		synchronized (g) {
			// Access requires both a loaded grant and an explicit earlier addAccess for this exact
			// ID string.
			List<String> v = (ArrayList<String>) g.getObjectParameter(SESSION_DOC_ACCESS);
			return (v != null && v.contains(docId));
		}
	}
	
	/**
	 * Copy the document to the recycle bin
	 * @param doc document object
	 */
	public static void copyToRecycleBin(DocumentDB doc){
		if (doc == null)
			return;
		// The document's relative path is kept under the recycle bin directory.
		String path = Grant.getSystemAdmin().getRecycleBinDir() + "/" + doc.getPath();
		doc.copyToDir(path);
	}

	/**
	 * Copies this document to the specified path
	 * @param path file path
	 */
	public void copyToDir(String path) {
		// path is the target file, not a directory. Any failure is logged.
		try {
			InputStream is = getInputStream();
			if (is!=null) FileTool.writeFile(is, new File(path));
		} catch (Exception e) {
			AppLog.log("ECORED0001", DocumentDB.class, "copyToDir", new String[] { "Doc copy error" }, e);
		}
	}
	
	/**
	 * Gets this document as a JSON object
	 * @return JSON object
	 */
	public JSONObject toJSONObject() {
		// org.json drops keys whose value is null, so unset fields are absent from the output. The
		// name, version and groups are never included.
		return new JSONObject()
			.put("id", getId())
			.put("path", getPath())
			.put("size", getSize())
			.put("mime", getMIME())
			.put("contenttype", getContentType())
			.put("refobject", getObjectRef())
			.put("reffield", getFieldRef())
			.put("refid", getRowIdRef());	
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}
}
