package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Bookshelf;
import com.lanvono.util.CronJob;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.GroupDB;
import com.lanvono.util.Mail;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.engine.Platform;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * Document management tool
 */
public class DocTool
{
	/**
	 * Private constructor
	 */
	private DocTool()
	{
		super();
	}

	/**
	 * Flag to know if document indexation is active
	 */
	private static boolean m_useIndex = false;

	/**
	 * Is the indexation for documents active
	 * @return status
	 */
	public static boolean isIndexActive()
	{
		init();
		return m_useIndex;
	}

    /**
	 * Flag to know if document access grant is active
     */
	private static boolean m_useGrant = false;

	/**
	 * Is the access grant for documents active
	 * @return status
	 */
	public static boolean isGrantActive()
	{
		init();
		return m_useGrant;
	}

	/**
	 * Get indexed document objects
	 * @return indexed document objects
	 */
	public static List<String> getIndexedDocObjects()
	{
		init();
		return m_docObjects;
	}
	
	/**
	 * Indexed document objects (null if none)
	 */
	private static List<String> m_docObjects = null;
    
	/**
	 * Get a bookshelf if it exists
	 * @param name Bookshelf name
	 * @return Bookshelf object (if exists or null)
	 */
	public static Bookshelf getBookshelf(String name)
	{
		init();
		if(Tool.isEmpty(name)) return null;
		return m_bookshelf==null ? null : m_bookshelf.get(name);
	}

	/**
	 * Get the bookshelf (from a field identifier)
	 * @param fieldName Field name
	 * @return Bookshelf name (or null)
	 */
	public static String getBookshelfOfField(String fieldName)
	{
		init();
		if(Tool.isEmpty(fieldName)) return null;
		String index = Grant.getSystemAdmin().simpleQuery("select d.din_name from m_docindex d, m_field f where d.din_field_id = f.row_id and f.fld_name = '"+Tool.toSQL(fieldName)+"'");
		if(index != null && index.length() == 0) index = null;
		return index;
	}

	/**
	 * Get the bookshelf (from a document identifier)
	 * @param docId Document identifier
	 * @return Bookshelf name (or null)
	 */
	public static String getBookshelfOfDocId(String docId)
	{
		init();
		if(docId == null || docId.length() == 0) return null;
		String index = queryValue(Grant.getSystemAdmin(), "select d.din_name from m_docindex d, m_document a  where d.row_id = a.dbd_index_id and a.row_id = ?", docId);
		if(index != null && index.length() == 0) index = null;
		return index;
	}

	/**
	 * Build the bound parameters list for row identifiers
	 * @param ids Row identifiers
	 * @return parameters
	 */
	private static ArrayList<ObjectField> idParams(String... ids)
	{
		ArrayList<ObjectField> h = new ArrayList<ObjectField>(ids.length);
		for(String id : ids) h.add(new ObjectField(ObjectField.TYPE_ID, id));
		return h;
	}

	/**
	 * Get the first value of a query bound with row identifiers
	 * @param g User session
	 * @param sql SQL query
	 * @param ids Row identifiers
	 * @return first value or empty string
	 */
	private static String queryValue(Grant g, String sql, String... ids)
	{
		List<String[]> r = g.query(sql, idParams(ids));
		return r==null || r.isEmpty() || r.get(0).length==0 || r.get(0)[0]==null ? "" : r.get(0)[0];
	}

	/**
	 * Get all bookshelf from the internal cache
	 * @return all bookshelf
	 */
	public static Map<String, Bookshelf> getAllBookshelfs()
	{
		init();
		return m_bookshelf;
	}

	/**
	 * Bookshelf
	 */
	private static Map<String, Bookshelf> m_bookshelf = null;

	/**
	 * Get the bookshelfs of standalone documents (no document field) from the internal cache
	 * @return all bookshelfs which are not linked to document fields (external)
	 */
	public static Map<String, Bookshelf> getExternalBookshelfs()
	{
		init();
		return m_externalBookshelf;
	}

	/**
	 * Bookshelf (not linked with a doc field)
	 */
	private static Map<String, Bookshelf> m_externalBookshelf = null;

	/**
	 * Get all groups from the internal cache
	 * @return all groups
	 */
	public static List<String> getAllGroups()
	{
		init();
		return m_groups;
	}

	/**
	 * Document groups
	 */
	private static List<String> m_groups = null;

	/**
	 * Cache reset
	 */
	public static synchronized void clearCache()
	{
		m_loaded = false;
		init();
	}

	/**
	 * Cache loaded flag
	 */
	private static boolean m_loaded = false;

	/**
	 * Indexation none mode
	 */
	public static final int INDEX_MODE_NONE = 0;

	/**
	 * Indexation RICH mode
	 */
	public static final int INDEX_MODE_RICH = 1;

	/**
	 * Indexation character mode
	 */
	public static final int INDEX_MODE_TEXT = 2;

	/**
	 * Document indexation initial load
	 */
	private static synchronized void init()
	{
		if(m_loaded) return;

		m_loaded = true;
		m_useIndex = false;
		m_useGrant = false;
		m_bookshelf = null;
		m_externalBookshelf = null;
		m_groups = null;
		m_useIndex = Tool.isTrue(Grant.getSystemAdmin().getParameter("USE_DOC_INDEX"));
		m_useGrant = Tool.isTrue(Grant.getSystemAdmin().getParameter("USE_DOC_GRANT"));

		loadMimeTypes();

		if(m_useIndex)
		{
			m_bookshelf = new HashMap<String, Bookshelf>();
			m_externalBookshelf = new HashMap<String, Bookshelf>();
			initStandaloneBookshelf();
			initObjectBookshelf();
		}

		if(m_useGrant)
		{
			m_groups = new ArrayList<String>();
			for(String[] g : Grant.getSystemAdmin().query("select grp_name from m_group where grp_type like '%D%'"))
				m_groups.add(StringIntern.getValue(g[0]));
		}

		m_docObjects = null;
		List<String[]> v = Grant.getSystemAdmin().query("select distinct o.obj_name from m_object o, m_objfield l, m_field f where o.row_id=l.obf_object_id and f.row_id=l.obf_field_id and l.obf_ref_object_id is null and f.fld_type='17' and f.fld_indexable='1' and o.obj_indexable='1' order by o.obj_name");
		if(!v.isEmpty())
		{
			m_docObjects = new ArrayList<String>();
			for(String[] val: v) m_docObjects.add(val[0]);
		}
	}

	/**
	 * Initialize in memory copy of the bookshelf definition (standalone bookshelf)
	 */
	private static void initStandaloneBookshelf()
	{
		try
		{
			Grant admin = Grant.getSystemAdmin();

			String sql = "select row_id, din_name, din_grant from m_docindex where din_field_id is null order by din_name";
			for(String[] val : admin.query(sql))
			{
				String id = val[0];
				String name = val[1];
				boolean bgrant = "1".equals(val[2]);
				sql = "select t.tsl_lang, t.tsl_value from m_translate t where t.tsl_type='B' and t.tsl_id="+id;
				Map<String, String> h = new HashMap<String, String>();
				for(String[] lib : admin.query(sql))
					h.put(StringIntern.getValue(lib[0]), StringIntern.getValue(lib[1]));
				Bookshelf bs = new Bookshelf(id, name, h, bgrant, null);
				sql = "select f.fld_name, d.dfl_order from m_docfield d, m_field f where d.dfl_field_id = f.row_id and d.dfl_index_id = "+id+" and d.dfl_order>0 order by d.dfl_order asc";
				for(String[] f : admin.query(sql))
					bs.addField(admin, f[0]);
				m_bookshelf.put(name, bs);
				m_externalBookshelf.put(name, bs);
			}
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", DocTool.class, "initStandaloneBookshelf", "Error loading definitions", e);
		}
	}

	/**
	 * Initialize in memory copy of the accessible field definition (object bookshelf)
	 */
	private static void initObjectBookshelf()
	{
		try
		{
			Grant admin = Grant.getSystemAdmin();

			String sql = "select d.row_id, d.din_name, d.din_grant, o.row_id, o.obj_name from m_object o, m_objfield lf, m_field f, m_docindex d where o.row_id = lf.obf_object_id and lf.obf_field_id = f.row_id and f.fld_type = '17' and o.obj_type = 'O' and lf.obf_order>0 and f.row_id = d.din_field_id order by d.din_name";
			for(String[] val : admin.query(sql))
			{
				String id = val[0];
				String name = val[1];
				boolean bgrant = "1".equals(val[2]);
				String objId = val[3];
				String objName = val[4];

				sql = "select t.tsl_lang, t.tsl_value from m_translate t where t.tsl_type='B' and t.tsl_id="+id;
				Map<String, String> h = new HashMap<String, String>();
				for(String[] lib : admin.query(sql))
					h.put(StringIntern.getValue(lib[0]), StringIntern.getValue(lib[1]));

				Bookshelf bs = new Bookshelf(id, name, h, bgrant, objName);

				sql =
					"select f.fld_name, d.obf_order" +
					" from m_objfield d, m_field f" +
					" where d.obf_field_id = f.row_id" +
										" and d.obf_order>0" +
					" and d.obf_object_id = "+objId+
					" and (f.fld_research<>'0'" +
					" or f.fld_fonctid='1')" +
					" and f.fld_type <> '0'" +
					" and f.fld_type <> '17'" +
					" and f.fld_type <> '20'" +
					" order by d.obf_order asc";
				for(String[] f : admin.query(sql))
					bs.addField(admin, f[0]);

				m_bookshelf.put(name, bs);
			}
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", DocTool.class, "initObjectBookshelf", "Error loading field index", e);
		}
	}

	/**
	 * Read a document from the database
	 * @param g User session
	 * @param docId Document id
	 * @param bIndex Index wanted
	 * @param bGrant Grant wanted
	 * @return Document
	 */
	public static DocumentDB getDocument(Grant g, String docId, boolean bIndex, boolean bGrant)
	{
		init();
		DocumentDB d = null;
		if(Tool.isEmpty(docId) || docId.startsWith("DATA:")) return null;

		try
		{
			Grant admin = Grant.getSystemAdmin();
			String sql = "select d.dbd_name, d.dbd_path, d.dbd_size, d.dbd_vers, d.dbd_mime, d.dbd_resp_id, d.dbd_index_id, d.dbd_ondemand, o.obj_name, f.fld_name, d.dbd_row_id, d.updated_dt"+
						 " from m_document d left outer join m_object o on (d.dbd_object_id=o.row_id) left outer join m_field f on (d.dbd_field_id=f.row_id) where d.row_id=?";
			List<String[]> r = admin.query(sql, idParams(docId));
			if(r.isEmpty()) return null;
			
			String[] v = r.get(0);
			String name = v[0];
			String rpath = v[1];
			long size = (long)Tool.parseDouble(v[2], 0.0);
			int vers = Integer.parseInt(v[3]);
			String mime = v[4];
			String respId = v[5];
			String indexId = v[6];
			boolean ondem = "1".equals(v[7]);
			String objName = v[8].length()>0 ? v[8] : null;
			String fldName = v[9].length()>0 ? v[9] : null;
			String rowId = v[10];
			String updDt = v[11];
			
			String bs = null;
			if(!Tool.isEmpty(indexId)) bs = admin.simpleQuery("select din_name from m_docindex where row_id="+indexId);

			Map<String, String> fields = null;
			if(bIndex && m_useIndex && !Tool.isEmpty(indexId))
			{
				fields = new HashMap<String, String>();
				String[] idx = queryValue(admin, "select dbd_index from m_document where row_id=?", docId).split("[|]");
				for(int i=0; idx!=null && i<idx.length; i++)
				{
					if(idx[i]==null) continue;
					String[] f = idx[i].split("=");
					if(f != null && f.length == 2) fields.put(f[0], f[1]);
				}
			}

			Map<String,String> group = null;
			String respLogin = null;

			if(bGrant && m_useGrant)
			{
				sql = "select g.grp_name, d.dog_grant from m_docgroup d, m_group g where d.dog_group_id=g.row_id and dog_doc_id=?";

				List<String[]> grp = admin.query(sql, idParams(docId));
				if(!grp.isEmpty())
				{
					group = new HashMap<String,String>();
					for(String[] gp : grp) group.put(gp[0], gp[1]);
				}

				if(respId!=null && respId.length()>0)
					respLogin = admin.simpleQuery("select usr_login from m_user where row_id="+respId);
			}
			d = new DocumentDB(name, rpath, mime, size, vers, bs, respId, respLogin, group, fields, ondem, objName, fldName, rowId, updDt);
			d.setId(docId);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", DocTool.class, "getDocument", "Read error", e);
			d = null;
		}
		return d;
	}

	/**
	 * Upload a file to the file server and create a document database entry if necessary.<br>
	 * This is the main method for managing documents in all cases (manual or automatic).
	 * The result return message contains the document identifier and the original file name.
	 * @param g User sesssion
	 * @param docId Document identifier to overwrite, if null a document identifier will be generated
	 * @param path File path of the document
	 * @param data File data, can be null if file is streamed
	 * @param tmpFile Temporary file, can be null if file is read or if data is used
	 * @param tmpStream Temporary input stream, can be null if file is read or if data is used
	 * @param vers Add a version number
	 * @param object Object name
	 * @param field Field name
	 * @param rowId Object row identifier
	 * @param bookshelf Bookshelf name (null if unindexed)
	 * @param indexValues Indexed fields values
	 * @param respLogin Responsible user identifier (null if no grant)
	 * @param group Groups with the grant (null if no grant)
	 * @param ondemand On demand flag
	 * @return generic message
	 */
	public static Message upload(Grant g, String docId, String path, byte[] data, File tmpFile, InputStream tmpStream, boolean vers, String object, String field, String rowId, String bookshelf, List<String> indexValues, String respLogin, Map<String,String> group, boolean ondemand)
	{
		init();

		String docDir = Platform.getDocDir();
		if(Tool.isEmpty(docDir)) return null;

		Message m = new Message();

		boolean[] crud = g.changeAccess("DocumentSystem", true, true, true, false);

		try
		{
			// take the file name and the extension
			String file = path.replaceAll("\\\\", "/");
			int dot = file.lastIndexOf('.');
			if(dot<0)
			{
				m.raiseError("NO_FILE_FORMAT");
				return m;
			}
			String ext = file.substring(dot+1);
			String fullname = null, name = null;
			int slash = file.lastIndexOf('/');
			if(slash>=0)
			{
				fullname = file.substring(slash+1);
				name = file.substring(slash+1, dot);
			}
			else
			{
				fullname = file;
				name = file.substring(0, dot);
			}

			ObjectDB obj = (ObjectDB)CoreCache.getInstance().getObjectDefinition(object, g.getLang(), true, true);
			String idObject = obj!=null ? obj.getId() : ObjectDB.getObjectId(object);
			String idField = CoreCache.getInstance().getField(field, g.getLang()).getId();

			// build the directory relative path
			String rdir = null;
			if(Tool.isEmpty(field))
			{
				rdir = "doc"+(bookshelf!=null?("/"+bookshelf):"");
			}
			else
			{
				String rang = null;
				if(obj==null || "row_id".equals(obj.getRowIdField().getName()))
				{
					long l = Tool.parseLong(rowId, 0L)/g.getDocDirMax();
					rang = String.valueOf(l);
				}
				if(rang==null) rang = Tool.getCurrentDate();
				rdir = object+"/"+field+"/"+rang+"/"+rowId;
			}

			String rpath = null;
			int v = 0;

			if(vers)
			{
				// take the last version
				String sql = "select max(dbd_vers) from m_document where dbd_path like '"+Tool.toSQL(rdir+"/"+name)+"[%'";
				String newVers = g.simpleQuery(sql);
				if(newVers.length()>0) v = Integer.parseInt(newVers)+1;
				rpath = rdir+"/"+name+"["+v+"]."+ext;
			}
			else
			{
				rpath = rdir+"/"+fullname;
			}

			ObjectDB ds = g.getObject("doc_DocumentSystem", "DocumentSystem");
			if(Tool.isEmpty(docId)) docId = DocumentDB.getDocumentIdFromPath(rpath);
			if(Tool.isEmpty(docId)) docId = ObjectField.DEFAULT_ROW_ID;
			if(!docId.equals(ObjectField.DEFAULT_ROW_ID))
			{
				if(getDocGrant(g, docId)[1]!=1)
				{
					m.raiseError("NOT_GRANTED");
					return m;
				}
				if(!ds.select(docId)) docId = ObjectField.DEFAULT_ROW_ID;
			}

			File origin = new File(file);
			long size = (data!=null ? data.length : (tmpFile!=null ? tmpFile.length() : (tmpStream!=null ? tmpStream.available() : (origin.exists() ? origin.length() : 0L))));

			String mime = getMIMEType(ext);

			// create the record for document system
			ds.setRowId(docId);
			ds.getRowIdField().setOldValue("");
			ds.setFieldValue("dbd_name", fullname);
			ds.setFieldValue("dbd_vers", v);
			ds.setFieldValue("dbd_size", size);
			ds.setFieldValue("dbd_path", rpath);
			ds.setFieldValue("dbd_mime", mime);
			ds.setFieldValue("dbd_object_id", idObject);
			ds.setFieldValue("dbd_field_id", idField);
			ds.setFieldValue("dbd_row_id", rowId);
			ds.setFieldValue("dbd_ondemand", false);
			ds.save();
			docId = ds.getRowId();
			m.put("docId", docId);
			m.put("name", fullname);

			AppLog.logDocumentUpload(g, rpath, size);

			// commit document in file system
			if(data!=null) writeFile(rpath, data, (File)null);
			else if(tmpFile!=null) writeFile(rpath, null, tmpFile);
			else if(tmpStream!=null) writeFile(rpath, null, tmpStream);
			else writeFile(rpath, null, origin);

			// do indexation
			if(isIndexActive() && bookshelf!=null)
			{
				try
				{
					String res = createIndex(g, docId, rpath, bookshelf, indexValues);
					if(res != null) m.raiseError(res);
				}
				catch(Exception e)
				{
					m.raiseError("INDEX_ERROR");
					AppLog.log("ECORED0001", DocTool.class, "upload", new String[]{"Indexation fault"}, e, g);
				}
			}

			// update document grants
			if(m.isOk() && isGrantActive() && respLogin!=null)
			{
				try
				{
					String res = saveGrant(g, docId, respLogin, group, ondemand);
					if(res != null) m.raiseError(res);
				}
				catch(Exception e)
				{
					m.raiseError("INDEX_ERROR");
					AppLog.log("ECORED0001", DocTool.class, "upload", new String[]{"Grant fault"}, e, g);
				}
			}

			// build the thumb image (for images and icons)
			if(mime.startsWith("image/") || "ico".equalsIgnoreCase(ext)) buildThumbImage(docId, name, field);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", DocTool.class, "upload", new String[]{"Upload error"}, e, g);
			m.raiseError(e.getMessage());
		}
		finally
		{
			if(tmpFile!=null) tmpFile.delete();
			g.changeAccess("DocumentSystem", crud);
		}
		return m;
	}

	/**
	 * Get the thumbnail image path
	 * @param path Document relative path
	 * @return thumbnail image path
	 */
	public static String getThumbnailPath(String path)
	{
		if(path == null) return null;
		int slash = path.lastIndexOf('/');
		String name= slash >= 0 ? path.substring(slash+1) : path;
		int dot = name.lastIndexOf('.');
		if(dot>0) name = name.substring(0, dot);
		String dir = slash >= 0 ? path.substring(0, slash) : "";
		return dir+"/tn_"+name+".png";
	}

	/**
	 * Is this asset path a thumbnail path
	 * @param path Document relative path
	 * @return true if path is a thumbnail path
	 */
	public static boolean isThumbnailPath(String path)
	{
		return path != null && path.indexOf("/tn_")>=0 && path.endsWith(".png");
	}

	/**
	 * Get the origin path for the thumbnail path
	 * @param thumbnailPath Document relative path
	 * @return asset path
	 */
	public static String getThumbnailOrigin(String thumbnailPath)
	{
		if(thumbnailPath == null) return null;
		int i = thumbnailPath.lastIndexOf("/tn_");
		int j = thumbnailPath.lastIndexOf('.');
		return  thumbnailPath.substring(0,i+1)+thumbnailPath.substring(i+4,j+1);
	}

	/**
	 * Build the thumb image
	 * @param docId Document id
	 * @param name Document name
	 * @param field Document field
	 */
	private static void buildThumbImage(String docId, String name, String field)
	{
		if(Tool.isEmpty(field)) return;

		Grant g = Grant.getSystemAdmin();
		ObjectField f = g.getField(field, null, true);
		long prec = f.getMetrics().formWidth;
		if(prec<1) prec = Grant.getSystemAdmin().getIntParameter("DEFAULT_THUMB_SIZE", 0);
		if(prec<1) return;

		DocumentDB doc = getDocument(g, docId, false, false);
		if(doc==null) return;
		String path = doc.getThumbnailPath();

		String p = doc.getPath().toLowerCase();

		ByteArrayOutputStream baos = null;
		InputStream bis = null;
		InputStream is = null;
		try
		{
			is = readFile(doc.getPath());
			if(is==null) return;

			if(p.endsWith(".ico"))
			{
				writeFile(path, null, is);
				return;
			}
			if(p.endsWith(".svg"))
			{
				writeFile(path, Tool.readStaticResource("images/svg.png"));
				return;
			}

			bis = doc.getInputStream();
			BufferedImage image = ImageIO.read(bis);
			if(image.getWidth()>prec || image.getHeight()>prec)
			{
		        int width  = (int)prec;
		        int height = (image.getHeight(null) * width) / image.getWidth(null);
		        if(height>(int)prec)
		        {
		        	height = (int)prec;
		        	width = (image.getWidth(null) * height) / image.getHeight(null);
		        }
		        if(width<1) width = 1;
		        if(height<1) height = 1;
		        Image temp  = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		        BufferedImage thumb = new BufferedImage(width, height, image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
		        thumb.getGraphics().drawImage(temp, 0, 0, null);
				baos = new ByteArrayOutputStream();
				ImageIO.write(thumb, "png", baos);
				writeFile(path, baos.toByteArray());
				AppLog.debug(DocTool.class, "buildThumbImage", "Generated thumb image: "+path);
			}
			else
				writeFile(path, null, is);
		}
		catch(FileNotFoundException e)
		{
			return;
		}
		catch(Exception e)
		{
			AppLog.error(DocTool.class, "buildThumbImage", "Error generating thumb image for: "+path, e, null);
			try { if(p.endsWith(".png")) writeFile(path, Tool.readStaticResource("images/png.png")); } catch(Exception e2) {}
			try { if(p.endsWith(".jpg")) writeFile(path, Tool.readStaticResource("images/jpg.png")); } catch(Exception e2) {}
			try { if(p.endsWith(".gif")) writeFile(path, Tool.readStaticResource("images/gif.png")); } catch(Exception e2) {}
		}
		finally
		{
			if(bis!=null) try { bis.close(); } catch(Exception e){}
			if(baos!=null) try { baos.close(); } catch(Exception e){}
			if(is!=null) try { is.close(); } catch(Exception e){}
		}
	}

	/**
	 * Create an document indexation
	 * @param g User session
	 * @param docId Document id
	 * @param rpath File path
	 * @param bookshelf Bookshelf
	 * @param fields Indexed fields values
	 * @return error status
	 */
	public synchronized static String createIndex(Grant g, String docId, String rpath, String bookshelf, List<String> fields)
	{
		init();
		String ret = null;
		if(!m_useIndex) return null;

		Bookshelf bs = m_bookshelf.get(bookshelf);
		if(bs == null) return "INDEX_NOT_FOUND";

		AppLog.log("ICORED0001", DocTool.class, "createIndex", bookshelf+"/doc="+docId, null, g);
		try
		{
			long t0 = new Date().getTime();
			DocumentDB dbd = getDocument(g, docId, false, false);
			StringBuilder idx = new StringBuilder();
			List<ObjectField> list = bs.getFields(g);
			for(int i=0; list!=null && i<list.size(); i++)
			{
				String name = list.get(i).getName();
				String value = fields!=null && i<fields.size() ? fields.get(i) : "";
				idx.append(name+"=" + value + "|");
			}
			idx.append(getDocContent(dbd));

			ArrayList<ObjectField> h = new ArrayList<ObjectField>();
			h.add(new ObjectField(ObjectField.TYPE_LONG_STRING, idx.toString()));
			h.add(new ObjectField(ObjectField.TYPE_ID, docId));
			g.update("update m_document set dbd_index_id="+bs.getId()+", dbd_index=? where row_id=?", h);

			long t1 = new Date().getTime();
			AppLog.log("ICORED0001", DocTool.class, "createIndex", "time(ms)="+Long.toString(t1-t0), null, g);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", DocTool.class, "createIndex", "Index error", e, g);
			ret = "INDEX_ERROR";
		}
		return ret;
	}

	/**
	 * Delete a bookshelf
	 * @param bookshelf Bookshelf to delete
	 * @return error status
	 * @throws Exception 
	 */
	public synchronized static String deleteBookshelf(ObjectDB bookshelf) throws Exception 
	{
		init();
		String ret = null;
		String index = bookshelf.getFieldValue("din_name");
		if(index.length() == 0) return "NO_INDEX";
		Bookshelf bs = m_bookshelf.get(index);
		if(bs == null) return "INDEX_NOT_FOUND";
		if(bs.isStandalone())
		{
			for(String[] val : bookshelf.getGrant().query("select d.row_id, d.dbd_path from m_document d, m_docindex i where d.dbd_index_id=i.row_id and i.din_name='"+Tool.toSQL(index)+"'"))
			{
				String docId = val[0];
				String rpath = val[1];
				ret = delete(bookshelf.getGrant(), docId, null, rpath);
			}
		}
		return ret;
	}

	/**
	 * Delete a physical file and clean thumbnail file is exits
	 * @param rpath File path
	 */
	public static void delete(String rpath)
	{
		try
		{
			delete(Grant.getSystemAdmin(), null, null, rpath);
		}
		catch(Exception e)
		{
			AppLog.error(DocTool.class, "delete", "Error deleting "+rpath, e, null);
		}
	}

	/**
	 * Delete a document
	 * @param g User session
	 * @param docId Document id (can be null to handle only the file)
	 * @param bookshelf Bookshelf name (null if none, ignored if no docId is provided)
	 * @param rpath File path (can be null to use the docId)
	 * @return error status
	 * @throws Exception 
	 */
	public static String delete(Grant g, String docId, String bookshelf, String rpath) throws Exception
	{
		init();
		String ret = null;
		boolean fileOnly = Tool.isEmpty(docId);

		if(m_useGrant && !Tool.isEmpty(bookshelf))
		{
			Bookshelf bs = m_bookshelf.get(bookshelf);
			if(bs!=null)
			{
				int[] grt = getDocGrant(g, docId);
				if(grt==null || grt[4]==0) return "ACCESS_DENIED";
			}
		}

		if(!Tool.isEmpty(docId) || !Tool.isEmpty(rpath))
		{
			String sql = "select o.obj_dbtable, f.fld_dbname, d.dbd_row_id, e.fld_dbname, d.row_id, d.dbd_path from m_document d inner join m_object o on (d.dbd_object_id = o.row_id) inner join m_field f on (d.dbd_field_id = f.row_id) left outer join m_field e on (e.row_id = o.obj_rowid_id)";
			ArrayList<ObjectField> h = new ArrayList<ObjectField>(1);
			if(!Tool.isEmpty(docId))
			{
				sql += " where d.row_id = ?";
				h.add(new ObjectField(ObjectField.TYPE_ID, docId));
			}
			else
			{
				sql += " where d.dbd_path = ?";
				h.add(new ObjectField(ObjectField.TYPE_STRING, rpath));
			}
			String[] val = g.querySingleRow(sql, h);
			if(val != null)
			{
				String table = val[0];
				String field = val[1];
				String rowId = val[2];
				String rowIdCol = val[3].length()>0 ? val[3] : "row_id";
				docId = val[4];
				rpath = val[5];
				if(!fileOnly) g.update("update "+table+" set "+field+"=null where "+rowIdCol+"="+rowId+" and "+field+"="+docId);
			}
			if(!fileOnly)
			{
				g.update("delete from m_docgroup where dog_doc_id=?", idParams(docId));
				g.update("delete from m_document where row_id=?", idParams(docId));
			}
		}

		if(!Tool.isEmpty(rpath))
		{
			long n = g.simpleQueryAsLong("select count(*) from m_document where dbd_path = '"+Tool.toSQL(rpath)+"'");
			if(n==0) deleteFile(rpath);
		}

		if(!fileOnly && m_useIndex && !Tool.isEmpty(bookshelf)) ret = deleteIndex(g, docId, bookshelf, rpath);

		AppLog.logDocumentDelete(g, rpath);

		return ret;
	}

	/**
	 * Delete an indexation
	 * @param g User session
	 * @param docId Document id
	 * @param rpath File path (if no docId)
	 * @param bookshelf Bookshelf
	 * @return error status
	 */
	public synchronized static String deleteIndex(Grant g, String docId, String bookshelf, String rpath) throws Exception
	{
		init();
		String ret = null;
		Bookshelf bs = m_bookshelf.get(bookshelf);
		if(bs == null) return "INDEX_NOT_FOUND";
		if(docId==null && rpath==null) return "UNABLE_TO_FIND_DOC";

		AppLog.log("ICORED0001", DocTool.class, "deleteIndex", new String[]{"docId="+docId}, null, g);
		try
		{
			g.update("update m_document set dbd_index=null where row_id="+docId+" or dbd_path='"+Tool.toSQL(rpath)+"'");
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", DocTool.class, "deleteIndex", new String[]{"docId="+docId}, e, g);
			ret = "INDEX_DEL_ERROR";
		}
		return ret;
	}

	/**
	 * Save a document grant
	 * @param g User session
	 * @param docId Document id
	 * @param respLogin Responsible user
	 * @param grp Groups with the grant
	 * @param ondemand On demand flag
	 * @return error status
	 */
	public static String saveGrant(Grant g, String docId, String respLogin, Map<String,String> grp, boolean ondemand)
	{
		init();
		String ret = null;
		if(!m_useGrant) return null;

		if(docId == null || docId.length() == 0) return null;

		try
		{
			String respId = GroupDB.getUserId(respLogin);
			g.update("update m_document set dbd_resp_id='"+respId+"', dbd_ondemand='"+(ondemand?"1":"0")+"' where row_id=?", idParams(docId));

			if(grp != null)
			{
				g.update("delete from m_docgroup where dog_doc_id=?", idParams(docId));
				boolean b = g.accessCreate("DocGroup");
				if(!b) g.addAccessCreate("DocGroup");
				ObjectDB dg = g.getMainObject("DocGroup");
				dg.setGrant(g);
				for(Map.Entry<String, String> entry : grp.entrySet())
				{
					String gname = entry.getKey();
					String droit = entry.getValue();
					if(droit==null || droit.length()==0) continue;

					String grp_id = GroupDB.getGroupId(gname);
					dg.resetValues(true, ObjectField.DEFAULT_ROW_ID);
					dg.setFieldValue("dog_doc_id", docId);
					dg.setFieldValue("dog_group_id", grp_id);
					dg.setFieldValue("dog_grant", droit);
					dg.create();
				}
				if(!b) g.delAccessCreate("DocGroup");
			}
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", DocTool.class, "saveGrant", new String[]{"Save grant error"}, e, g);
			ret = "INDEX_ERROR";
		}
		return ret;
	}

	/**
	 * Get document grant
	 * @param g User session
	 * @param docId Document id
	 * @return delete, update, create, access & download grants
	 */
	public static int[] getDocGrant(Grant g, String docId)
	{
		init();
		int[] grt = new int[5]; // delete, upd, create, grant, download
		boolean isGrantOn = isGrantEnable(docId);
		if(!m_useGrant || !isGrantOn)
		{
			grt[4] = 1;
			grt[3] = 1;
			grt[2] = 1;
			grt[1] = 1;
			grt[0] = 1;
			return grt;
		}

		grt[4] = 0; grt[3] = 0;	grt[2] = 0;	grt[1] = 0; grt[0] = 0;
		if(Tool.isEmpty(docId))
		{
			grt[1] = 1;
			grt[2] = 1;
			grt[3] = 1;
			return grt;
		}

		DocumentDB ddb = DocTool.getDocument(g, docId, false, true);
		String resp = ddb==null ? "" : ddb.getRespLogin();

		if(g.getLogin().equals(resp) || g.hasResponsibility(Globals.getAdminGroup()))
		{
			grt[4] = 1; grt[3] = 1;	grt[2] = 1;	grt[1] = 1; grt[0] = 1;
		}
		else
		{
			Map<String,GroupDB> gresp = g.getResp();

			if(gresp != null && ddb!=null)
			{
				for(Map.Entry<String, GroupDB> entry : gresp.entrySet())
				{
					String grp = entry.getKey();
					if(ddb.isGroupGrant(grp, 'D')) grt[0] = 1;
					if(ddb.isGroupGrant(grp, 'U')) grt[1] = 1;
					if(ddb.isGroupGrant(grp, 'M')) grt[2] = 1;
					if(ddb.isGroupGrant(grp, 'G')) grt[3] = 1;
					if(ddb.isGroupGrant(grp, 'S')) grt[4] = 1;
				}
			}

			boolean isOnDemand = ddb!=null && ddb.isOnDemand();
			if(grt[0] == 0 && isOnDemand)
			{
				String sql = "select row_id from m_docdemand where ddm_doc_id=? and ddm_user_id=" +
	                 g.getUserUniqueId()+" and (ddm_from_dt is null or ddm_from_dt<=" + g.getDBNow()+")"+
	                 	" and (ddm_to_dt is null or ddm_to_dt>="+g.getDBNow()+") and ddm_status = 'A'";
				if(queryValue(g, sql, docId).length() > 0) grt[0] = 1;
			}
			if(grt[0] == 0 && isOnDemand) grt[0] = 2;
		}
		return grt;
	}

	/**
	 * Is the document is grant
	 * @param docId Document id
	 * @return grant flag
	 */
	public static boolean isGrantEnable(String docId)
	{
		init();
		if(docId == null || docId.length() == 0) return false;
		String sql = "select i.din_grant from m_document d, m_docindex i where d.dbd_index_id=i.row_id and d.row_id=?";
		return "1".equals(queryValue(Grant.getSystemAdmin(), sql, docId));
	}

	/**
	 * Get a document mime type
	 * @param docId Document id
	 * @return mime type
	 */
	public static String getDocMime(String docId)
	{
		return queryValue(Grant.getSystemAdmin(), "select dbd_mime from m_document where row_id=?", docId);
	}

	/**
	 * Get a file name (without path)
	 * @param docId Document id
	 * @return file name
	 */
	public static String getFileName(String docId)
	{
		return queryValue(Grant.getSystemAdmin(), "select dbd_name from m_document where row_id=?", docId);
	}

	/**
	 * Get a file path
	 * @param docId Document id
	 * @return file path relative to the documents fils server directory
	 */
	public static String getFilePath(String docId)
	{
		return queryValue(Grant.getSystemAdmin(), "select dbd_path from m_document where row_id=?", docId);
	}

	/**
	 * Get a file (actual file if not a BLOB, else via a temporary file in the local documents directory)
	 * @param path File path, relative to the configured documents directory if not absolute 
	 * @return file or null if not found
	 */
	public static File getFile(String path)
	{
		if(path==null) return null;

		File f = null;
		String docdir = Platform.getDocDir();
		if("BLOB".equals(docdir))
		{
			try
			{
				String localdir = Grant.getSystemAdmin().getDocLocalDir();
				f = new File(path);
				if(!f.isAbsolute()) f = new File(localdir+"/"+path);
				InputStream is = readFile(path);
				if(is!=null) FileTool.writeFile(is, f);
			}
			catch(FileNotFoundException e)
			{
				// Not found: nothing to write
			}
			catch(Exception e)
			{
				AppLog.error(DocTool.class, "getFile", "write error", e, null);
			}
		}
		else
		{
			f = new File(path);
			if(!f.isAbsolute()) f = new File(docdir+"/"+path);
		}
		return f;
	}

	/**
	 * Get a file informations<br>
	 * DEPRECATED: USE {@link #readFile(String)} INSTEAD
	 * @param docId Document id
	 * @return message
	 */
	@Deprecated
	public static Message getFileInfo(String docId)
	{
		AppLog.deprecation(DocTool.class, "readFileAsStream", "readFile", true);
		init();
		Message m = new Message();
		try
		{
			String path = queryValue(Grant.getSystemAdmin(), "select dbd_path from m_document where row_id=?", docId);
			m.put("PATH", path);
			m.put("NAME", path.substring(path.lastIndexOf('/')+1));
			m.put("BYTES", null);
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", DocTool.class, "getFileInfo", "Read file error id="+docId, e);
		}
		return m;
	}

	/**
	 * Get document URL
	 * @param doc Document
	 * @param cdisp Content disposition (attachment or inline)
	 * @return URL
	 */
	public static String getURL(DocumentDB doc, String cdisp, boolean cache, boolean thumbnail)
	{
		return HTMLTool.getDocumentURL(
			doc.getObjectRef(),
			doc.getFieldRef(),
			doc.getRowIdRef(),
			doc.getId(),
			Tool.isEmpty(cdisp) ? "attachment" : cdisp,
			cache,
			thumbnail
		);
	}

	/**
	 * Get document URL
	 * @param obj Object (must not be an external one)
	 * @param field Field (must be a document, multi-document or image field)
	 * @return URL
	 */
	public static String getURL(ObjectDB obj, ObjectField field, boolean cache, boolean thumbnail)
	{
		// TYPE_IMAGE fields are displayed inline
		return getURL(obj, field, field.getType()==ObjectField.TYPE_IMAGE ? "inline" : "attachment", cache, thumbnail);
	}

	/**
	 * Get document URL
	 * @param obj Object (must not be an external one)
	 * @param field Field (must be a document or multi-document field)
	 * @param cdisp Content disposition (attachment or inline)
	 * @return URL
	 */
	public static String getURL(ObjectDB obj, ObjectField field, String cdisp, boolean cache, boolean thumbnail)
	{
		ObjectField rid = obj.getRootField(field);
		return HTMLTool.getDocumentURL(
			rid!=null ? field.getRefObjectName() : obj.getName(),
			field.getName(),
			rid!=null ? rid.getValue() : obj.getRowId(),
			field.getValue(),
			Tool.isEmpty(cdisp) ? "attachment" : cdisp,
			cache,
			thumbnail
		);
	}

	/**
	 * does the file exists
	 * @param path File path
	 * @return existance status of the file
	 */
	public static boolean exists(String path)
	{
		init();
		Grant admin = Grant.getSystemAdmin();
		String docDir = Platform.getDocDir();
		boolean exists = false;

		if("BLOB".equals(docDir))
		{
			String sql;
			if(isThumbnailPath(path))
				sql = "select 1 from m_document where dbd_thumbnail is not null and dbd_path like '"+Tool.toSQL(getThumbnailOrigin(path))+"%'";
			else
				sql = "select 1 from m_document where dbd_content is not null and dbd_path = '"+Tool.toSQL(path)+"'";
			exists = admin.simpleQuery(sql).length() > 0;
			if(!exists)
			{
				String localDir = admin.getDocLocalDir();
				File f = new File(path);
				if(!f.isAbsolute()) f = new File(localDir+"/"+path);
				exists = f.exists();
			}
		}
		else
		{
			File f = new File(path);
			if(!f.isAbsolute()) f = new File(docDir+"/"+path);
			exists = f.exists();
		}

		return exists;
	}

	/**
	 * Read a file content as a byte array
	 * @param path File path
	 * @return bytes
	 * @throws Exception 
	 */
	public static byte[] readFileAsBytes(String path) throws Exception
	{
		InputStream is = readFile(path);
		if(is!=null) return Tool.getBytes(is);
		return null;
	}

	/**
	 * Read a file content as an input stream
	 * @param path File path
	 * @return input stream or null if the file does not exists
	 * @throws Exception 
	 */
	public static InputStream readFile(String path) throws Exception
	{
		init();

		Grant admin = Grant.getSystemAdmin();
		String docDir = Platform.getDocDir();
		InputStream is = null;

		try
		{
			File f = new File(path);
			if(f.isAbsolute() && f.exists())
			{
				is = new FileInputStream(f);
			}
			else if("BLOB".equals(docDir))
			{
				String sql;
				if(isThumbnailPath(path))
					sql = "select dbd_thumbnail from m_document where dbd_path like '"+Tool.toSQL(getThumbnailOrigin(path))+"%'";
				else
					sql = "select dbd_content from m_document where dbd_path = '"+Tool.toSQL(path)+"'";
				is = admin.simpleBlob(sql, null, path);
				if(is==null)
				{
					String localDir = admin.getDocLocalDir();
					if(!f.isAbsolute()) f = new File(localDir+"/"+path);
					if(!f.exists()) throw new FileNotFoundException();
					try(FileInputStream in = new FileInputStream(f))
					{
						if(in!=null)
							writeFile(path, null, in);
					}
					is = new FileInputStream(f);
				}
			}
			else
			{
				if(!f.isAbsolute()) f = new File(docDir+"/"+path);
				if(!f.exists()) throw new FileNotFoundException();
				is = new FileInputStream(f);
			}
			return is;
		}
		catch(FileNotFoundException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			AppLog.error(DocTool.class, "readFile", "Read error: "+path, e, null);
			throw e;
		}
	}

	/**
	 * Read a file content as an input stream<br>
	 * DEPRECATED: USE {@link #readFile(String)} INSTEAD
	 * @param path File path
	 * @return input stream or null if the file does not exists
	 * @throws Exception 
	 */
	@Deprecated
	public static InputStream readFileAsStream(String path) throws Exception
	{
		AppLog.deprecation(DocTool.class, "readFileAsStream", "readFile", false);
		return readFile(path);
	}

	/**
	 * Write a file
	 * @param path File path
	 * @param data File content
	 * @throws Exception 
	 */
	public static void writeFile(String path, byte[] data) throws Exception
	{
		writeFile(path, data, (InputStream)null);
	}

	/**
	 * Write a file
	 * @param path File path
	 * @param data File content - if not null, src is ignored (priority given to data)
	 * @param src Source file - ignored if data is not null (priority given to data)
	 * @throws Exception 
	 */
	public static void writeFile(String path, byte[] data, File src) throws Exception
	{
		writeFile(path, data, src==null ? null : new FileInputStream(src));
	}

	/**
	 * Write a file
	 * @param path File path
	 * @param data File content - if not null, src is ignored (priority given to data)
	 * @param src Source input stream - ignored if data is not null (priority given to data)
	 * @throws Exception 
	 */
	public static void writeFile(String path, byte[] data, InputStream src) throws Exception
	{
		init();

		Grant admin = Grant.getSystemAdmin();
		String docDir = Platform.getDocDir();

		try
		{
			if("BLOB".equals(docDir))
			{
				String sql;
				if(isThumbnailPath(path))
					sql = "update m_document set dbd_thumbnail=? where dbd_path like '"+Tool.toSQL(getThumbnailOrigin(path))+"%'";
				else
					sql = "update m_document set dbd_content=? where dbd_path = '"+Tool.toSQL(path)+"'";
				admin.updateBlob(sql, data, src);
			}
			else
			{
				File f = new File(path);
				if(!f.isAbsolute()) f = new File(docDir+"/"+path);
				new File(f.getParent()).mkdirs();
				if(data!=null)
					FileTool.writeFile(f, data);
				else if(src!=null)
					FileTool.writeFile(src, f);
			}
		}
		catch(Exception e)
		{
			AppLog.error(DocTool.class, "writeFile", "Write error: "+path, e, null);
			throw e;
		}

	}

	/**
	 * Delete a file
	 * @param path File path
	 * @throws Exception 
	 */
	public static void deleteFile(String path) throws Exception
	{
		init();

		Grant admin = Grant.getSystemAdmin();
		String docDir = Platform.getDocDir();

		if("BLOB".equals(docDir)) docDir = admin.getDocLocalDir();

		File f = new File(path);
		if(!f.isAbsolute()) f = new File(docDir+"/"+path);
		if(f.exists())
		{
			f.delete();
			String tnpath = getThumbnailPath(path);
			if(tnpath!=null)
			{
				File t = new File(tnpath);
				if(!t.isAbsolute()) t = new File(docDir+"/"+tnpath);
				if(t.exists()) t.delete();
			}
			File dir = f.getParentFile();
			if(dir.isDirectory()) dir.delete();
		}
	}

	/**
	 * Synchronize database and filesystem
	 *
	 * 1. Browse field values and document rows and remove orphans
	 * 2. Browse all files in document tree and delete dead files (no link to a document)
	 *
	 * @return global console of synchronisation
	 * @throws Exception 
	 */
	public synchronized static String synchronize() throws Exception
	{
		// Init
		init();
		String docDir = Platform.getDocDir();
		final Grant g = Grant.getSystemAdmin();
		final String tmpDir = g.getTmpDir();
		final String contentDir = g.getContentDir();
		final String extDocsDir = g.getExternalDocsDir();
		final String importDir = g.getImportDir();
		final String exportDir = g.getExportDir();
		final String indexDir = g.getIndexDir();
		final String recyclebinDir = g.getRecycleBinDir();
		final String cacheDir = g.getCacheDir();
		AppLog.log("IDBDOCSYNC", DocTool.class, "synchronize", "start");

		int countFixedFields = 0;
		int countResetFields = 0;
		int countDocumentImported = 0;
		int countDocumentsDeletedNoFile = 0;
		int countDocumentsDeletedUnused = 0;
		int countFilesDeleted = 0;
		final StringBuilder res = new StringBuilder();

		res.append("Document fields:\n");

		String sql = "select o.obj_dbtable, f.fld_dbname, o.obj_rowid_id, o.row_id, f.row_id from m_object o, m_field f, m_objfield l where l.obf_object_id = o.row_id and l.obf_field_id = f.row_id and l.obf_ref_field_id is null and (f.fld_type='17' or f.fld_type='20') order by o.row_id, f.row_id";
		for(String[] val : g.query(sql))
		{
			String table = val[0];
			String column = val[1];
			if("select".equals(table) || "m_document".equals(table)) continue;

			String rowidcol = val[2];
			if(rowidcol.length()>0)
				rowidcol = g.simpleQuery("select fld_dbname from m_field where row_id="+rowidcol);
			else
				rowidcol = "row_id";

			String objId = val[3];
			String fldId = val[4];

			for(String[] doc : g.query("select "+rowidcol+","+column+" from "+table+" where "+column+" is not null"))
			{
				String rowId = doc[0];
				String docId = doc[1];
				String[] dbdoc = null;
				sql = "select dbd_path, dbd_object_id, dbd_field_id, dbd_row_id, dbd_index_id from m_document where row_id=";
				dbdoc = g.querySingleRow(sql+docId);

				if(Tool.isEmpty(dbdoc))
				{
					docId = g.simpleQuery("select row_id from m_document where dbd_object_id="+objId+" and dbd_field_id="+fldId+" and dbd_row_id="+rowId);
					if(!Tool.isEmpty(docId))
					{
						g.update("update "+table+" set "+column+"="+docId+" where "+rowidcol+"="+rowId);
						dbdoc = g.querySingleRow(sql+docId);
						res.append("Fixed "+table+"."+column+"="+docId+" for "+rowidcol+"="+rowId+"\n");
						countFixedFields++;
						continue;
					}
					else
					{
						g.update("update "+table+" set "+column+"=null where "+rowidcol+"="+rowId);
						dbdoc = null;
						res.append("Reset "+table+"."+column+" for "+rowidcol+"="+rowId+"\n");
						countResetFields++;
					}
				}

				if(dbdoc == null) continue;

				String dbdPath = dbdoc[0];
				String dbdObjectId = dbdoc[1];
				String dbdFieldId = dbdoc[2];
				String dbdRowId = dbdoc[3];
				String bookshelf = dbdoc[4];

				if(bookshelf.length()>0)
					bookshelf = g.simpleQuery("select din_name from m_docindex d where row_id="+bookshelf);
				else
					bookshelf = null;

				if((!dbdObjectId.equals(objId) || !dbdFieldId.equals(fldId) || !dbdRowId.equals(rowId))&&(!dbdRowId.equals(rowId) || !table.equals(g.simpleQuery("select obj_dbtable from m_object where row_id="+dbdObjectId)) || !column.equals(g.simpleQuery("select fld_dbname from m_field where row_id="+dbdFieldId))))
				{
					g.update("update m_document set dbd_object_id="+objId+", dbd_field_id="+fldId+", dbd_row_id="+rowId+" where row_id="+docId);
					res.append("Fixed m_document dbd_object_id="+objId+", dbd_field_id="+fldId+", dbd_row_id="+rowId+" for row_id="+docId+"\n");
					countFixedFields++;
				}

				if(!"BLOB".equals(docDir))
				{
					File file = new File(docDir+"/"+dbdPath);
					if(!file.exists())
					{
						g.update("delete from m_document where row_id = "+docId);
						res.append(String.format("Deleted document entry with dead file: %-5s Bookshelf: %-5s Path: %s\n", docId, bookshelf, dbdPath));
						countDocumentsDeletedNoFile++;
					}
				}
				else
				{
					String empty = g.simpleQuery("select 1 from m_document where row_id="+docId+" and dbd_content is null");
					if(empty.length()>0)
					{
						File file = new File(g.getDocLocalDir()+"/"+dbdPath);
						if(file.exists())
						{
							writeFile(dbdPath, null, file);
							countDocumentImported++;
							String tpath = getThumbnailPath(dbdPath);
							File tfile = new File(g.getDocLocalDir()+"/"+tpath);
							if(tfile.exists()) writeFile(tpath, null, tfile);
						}
						else
						{
							g.update("delete from m_document where row_id = "+docId);
							res.append(String.format("Deleted document entry with dead file: %-5s Bookshelf: %-5s Path: %s\n", docId, bookshelf, dbdPath));
							countDocumentsDeletedNoFile++;
						}
					}
				}
			}
		}

		res.append("\n");
		res.append("Document entries:\n");

		sql = "select d.row_id, o.obj_dbtable, f.fld_dbname, d.dbd_row_id, d.dbd_path, d.dbd_index_id, o.obj_rowid_id "+
		      " from m_document d, m_object o, m_field f"+
			  " where d.dbd_object_id = o.row_id"+
			  " and d.dbd_field_id = f.row_id"+
			  " and f.fld_type in ('17', '20')"+
			  " order by d.dbd_object_id, d.dbd_field_id, d.dbd_row_id, d.row_id";

		for(String[] val : g.query(sql))
		{
			String docId = val[0];
			String table = val[1];
			if("select".equals(table)) continue;

			String field = val[2];
			String rowId = val[3];
			String path = val[4];
			String bookshelf = val[5];

			if(bookshelf.length()>0)
				bookshelf = g.simpleQuery("select din_name from m_docindex d where row_id="+bookshelf);
			else
				bookshelf = null;

			String rowIdcol = val[6];
			if(rowIdcol.length()>0)
				rowIdcol = g.simpleQuery("select fld_dbname from m_field where row_id="+rowIdcol);
			else
				rowIdcol = "row_id";

			sql = "select "+rowIdcol+" from "+table+" where "+rowIdcol+"="+rowId+" and "+field+"="+docId;
			String r = g.simpleQuery(sql);
			boolean exists = r.length() > 0;
			if(!exists)
			{
				g.update("delete from m_document where row_id = "+docId);
				res.append(String.format("Deleted unused document entry: %-5s Bookshelf: %-5s Path: %s\n", docId, bookshelf, path));
				countDocumentsDeletedUnused++;
			}
		}

		res.append("\n");

		// Delete files that are not referenced in the database by a document
		if(!"BLOB".equals(docDir))
		{
			res.append("Physical files:\n");
			final int l = docDir.length();
			final AtomicLong nbFilesDeleted = new AtomicLong(0L);
	
			Files.walkFileTree(Paths.get(docDir), new SimpleFileVisitor<Path>()
			{
				// Don't visit transient directories
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
				{
					String d = dir.toString();
					if(d.equals(tmpDir) || d.equals(contentDir) || d.equals(extDocsDir) ||
						d.equals(importDir) || d.equals(exportDir) || d.equals(indexDir) ||
						d.equals(recyclebinDir) || d.equals(cacheDir))
						return FileVisitResult.SKIP_SUBTREE;
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException
				{   
					String p = path.toString();
					if(attrs.isRegularFile())
					{
						String sp = p.substring(l+1).replaceAll("\\\\", "/");
						
						String dp = sp;
						String op = "=";
						if(DocTool.isThumbnailPath(sp))
						{
							 dp = DocTool.getThumbnailOrigin(sp)+"%";
							 op = "like";
						}
						long n = g.simpleQueryAsLong("select count(*) from m_document where dbd_path "+op+" '"+Tool.toSQL(dp)+"'");
						if(n == 0)
						{
							try
							{
								DocTool.deleteFile(sp);
								res.append("Moved file "+sp+" to recyclebin\n");
							}
							catch(Exception e)
							{
								String msg = "Unable to move file "+sp+" to recycle bin";
								res.append(msg+"\n");
								AppLog.error(DocTool.class, "synchronize", msg, e, null);
							}
							nbFilesDeleted.incrementAndGet();
						}
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path path, IOException e) throws IOException
				{
					res.append("ERROR:"+path+": "+e.getMessage()+"\n");
					return FileVisitResult.CONTINUE;
				}
			});

			countFilesDeleted = nbFilesDeleted.intValue();

			res.append("\n");
		}

		String sum = countFixedFields+" document fields fixed because of missing document\n"+
					 countResetFields+" document fields reset because of missing document.\n"+
					 countDocumentImported+" document imported as BLOB.\n"+
					 countDocumentsDeletedNoFile+" document(s) deleted because of missing physical file.\n"+
					 countDocumentsDeletedUnused+" documents(s) deleted because not used by any document field.\n"+
					 countFilesDeleted+" file(s) deleted because not referenced as document.\n";
		AppLog.log("IDBDOCSYNC", DocTool.class, "synchronize", "end "+sum.replaceAll("\n", " "));

		// Return summary
		return res.toString()+"Summary:\n"+sum+"\n";
	}

	/**
	 * Import local files to DB
	 */
	public static void importBlobs()
	{
		String docDir = Platform.getDocDir();
		if(!"BLOB".equals(docDir)) return;
		Grant g = Grant.getSystemAdmin();
		String localDir = g.getDocLocalDir();
		List<ObjectField> h = new ArrayList<>();
		h.add(new ObjectField(ObjectField.TYPE_STRING, "%/tn_%.png"));
		int i = 0;
		for(String[] val : g.query("select dbd_path from m_document where dbd_content is null or (dbd_thumbnail is null and dbd_path like ?)", h))
		{
			String path = val[0];
			File f = new File(path);
			if(!f.isAbsolute()) f = new File(localDir+"/"+path);
			if(f.exists())
			{
				try
				{
					AppLog.info(DocTool.class, "importBlobs", "("+(++i)+") "+f.getAbsolutePath(), g);
					writeFile(path, null, f);
				}
				catch(Exception e)
				{
					AppLog.error(DocTool.class, "importBlobs", "Error "+e.getMessage(), null, g);
				}
			}
		}
	}

	/**
	 * Document indexation rebuild
	 * @param docIndex Calling object (checked for interruption)
	 * @param g User session
	 * @param bookshelf Bookshelf name
	 * @return error status
	 * @throws Exception 
	 */
	public static String rebuildIndex(ObjectDB docIndex, Grant g, String bookshelf) throws Exception
	{
		init();
		AppLog.info(DocTool.class, "rebuildIndex", bookshelf, null);
		int n = 0;
		try
		{
			long t0 = new Date().getTime();

			Bookshelf bs = m_bookshelf.get(bookshelf);
			if(bs == null) return "INDEX_NOT_FOUND";
			String sql = "select d.row_id, d.dbd_path, o.obj_name, f.fld_name, d.dbd_row_id from m_document d inner join m_docindex i on (i.row_id = d.dbd_index_id) inner join m_object o on (o.row_id = d.dbd_object_id) inner join m_field f on (f.row_id = d.dbd_field_id) where i.din_name = '"+Tool.toSQL(bookshelf)+"'";
			List<String[]> v = g.query(sql);
			n = v.size();
			for(int d=0; d<n; d++)
			{
				CronJob.checkForInterruptAndStop(docIndex);
				String[] val = v.get(d);
				String docId = val[0];
				String rpath = val[1];
				String object = val[2];
				String field = val[3];
				String rowId = val[4];

				if(!Tool.isEmpty(object) && !Tool.isEmpty(field) && !Tool.isEmpty(rowId))
				{
					ObjectDB o = g.getObject("doc_"+object, object);
					o.resetFilters();
					List<String> values = new ArrayList<String>();
					if(o.select(rowId))
					{
						List<ObjectField> list = bs.getFields(g);
						for(int i=0; list!=null && i<list.size(); i++)
						{
							ObjectField f = list.get(i);
							values.add(o.getFieldValue(f.getName()));
						}
					}
					createIndex(g, docId, rpath, bookshelf, values);
				}
			}
			long t1 = new Date().getTime();
			AppLog.info(DocTool.class, "rebuildIndex", "time(ms)="+Long.toString(t1-t0), null);
		}
		catch(InterruptedException e)
		{
			AppLog.info(DocTool.class, "rebuildIndex", "Indexation interrupted", null);
			Thread.currentThread().interrupt();
			return "INDEX_ERROR";
		}
		catch(Exception e)
		{
			AppLog.log("ECORED0001", DocTool.class, "rebuildIndex", "Index error", e, g);
			return "INDEX_ERROR";
		}
		return "OK "+n+" updated doc(s)";
	}

	/**
	 * Extract the document content
	 * @param doc Document
	 * @return doc content
	 * @throws Exception 
	 */
	public static String getDocContent(DocumentDB doc) throws Exception
	{
		init();
		if(doc==null) return "";

		String content = null;
		String path = doc.getPath();
		int mode = INDEX_MODE_NONE;
		int dot = path.lastIndexOf('.');
		String ext = path.substring(dot+1).toLowerCase();
		if(dot>=0 && path.length()>dot) mode = getIndexMode(ext);

		try
		{
			if(mode == INDEX_MODE_RICH)
			{
				DocumentParser parser = new DocumentParser();
				content = parser.parse(path, doc.getBytes(true));
			}
			else if(mode == INDEX_MODE_TEXT)
				content = Tool.toString(doc.getBytes(true));
			else
				content = "";
		}
		catch(Exception e)
		{
			content = "";
			AppLog.error(DocTool.class, "getDocContent", "Error parsing document", e, null);
		}
		return content;
	}

	/**
	 * MIME types cache
	 * associate an file extension (regitered in a database table) with the mime description for a document
	 */
	private static Map<String, String> MIME_TYPES = null;

	/**
	 * Extensions types cache
	 * associate the mime description (regitered in a database table) with the file extension for a document
	 */
	private static Map<String, String> EXTENSIONS = null;

	/**
	 * Index mode types cache
	 * associate the integrer index mode with the mime description
	 */
	private static Map<String, Integer> INDEXMODES = null;

	/**
	 * Load the MIME types, extensions and index modes from the database
	 */
	private static void loadMimeTypes()
	{
		MIME_TYPES = new HashMap<String, String>();
		EXTENSIONS = new HashMap<String, String>();
		INDEXMODES = new HashMap<String, Integer>();
		List<String[]> v = Grant.getSystemAdmin().query("select dmi_ext, dmi_name, dmi_index from m_docmime");
		for(String[] val : v)
		{
			String ext = val[0].toLowerCase().trim();
			String mime = val[1].toLowerCase().trim();
			MIME_TYPES.put(ext, mime);
			EXTENSIONS.put(mime, ext);
			INDEXMODES.put(ext, Integer.parseInt(val[2]));
		}
		AppLog.log("ICORED0001", DocTool.class, "init", v.size()+" MIME types loaded");
	}

	/**
	 * Get the extension for a MIME type (don't take care of the content-type options)
	 * @param mime Mime type
	 * @return extension
	 */
	public static String getExtension(String mime)
	{
		if(EXTENSIONS == null) loadMimeTypes();
		if(mime == null) return "bin";
		String e = EXTENSIONS.get(mime.replaceAll(";.*", "").toLowerCase().trim());
		if(e == null) return "bin";
		return e;
	}

	/**
	 * @param mime Mime type
	 * @return content type
	 */
	public static String getContentType(String mime)
	{
		if(mime == null) return "";
		String m = mime.toLowerCase().trim();
		if(m.startsWith("text/") && mime.indexOf("charset=")<0)
			m += "; charset="+Globals.getPlatformEncoding();
		return m;
	}


	/**
	 * @param ext Mime extension
	 * @return MIME type
	 */
	public static String getMIMEType(String ext)
	{
		if(MIME_TYPES == null) loadMimeTypes();
		if(ext == null) return "application/octet-stream";
		int i = ext.lastIndexOf('.');
		if(i>=0) ext = ext.substring(i+1).toLowerCase();
		String m = MIME_TYPES.get(ext.toLowerCase().trim());
		if(m == null) return "application/octet-stream";
		return m;
	}

	/**
	 * @param ext MIME type extension
	 * @return index mode (INDEX_MODE_NONE, INDEX_MODE_RICH or INDEX_MODE_TEXT)
	 */
	public static int getIndexMode(String ext)
	{
		if(INDEXMODES == null) loadMimeTypes();
		if(ext == null) return INDEX_MODE_NONE;
		Integer i = INDEXMODES.get(ext.toLowerCase().trim());
		if(i == null) return INDEX_MODE_NONE;
		return i.intValue();
	}

	/**
	 * Demander un document on-demand
	 * @param g user session
	 * @param docId Document id
	 * @param email email to send the message
	 * @param message message string
	 * @return error status
	 * @throws Exception 
	 */
	public static String sendDocDemand(Grant g, String docId, String email, String message) throws Exception
	{
		init();
		String ret = null;

		// Create the demand
		boolean bNew = g.accessCreate("DocOnDemand");
		if(!bNew) g.addAccessCreate("DocOnDemand");
		ObjectDB o = g.getObject("the_DocOnDemand", "DocOnDemand");
		String olds = o.getSearchSpec(o.getSearchSpec());
		o.setGrant(g);

		String row_id = ObjectField.DEFAULT_ROW_ID;
		String now = Tool.getCurrentDate();

		o.setRowId(row_id);
		o.setFieldValue("ddm_doc_id", String.valueOf(docId));
		o.setFieldValue("ddm_user_id", g.getUserUniqueId());
		o.setFieldValue("ddm_motiv", message);
		o.setFieldValue("ddm_from_dt", now);
		o.setFieldValue("ddm_to_dt", "");
		o.setFieldValue("ddm_status", "D");
		o.setFieldValue("ddm_resp_msg", "");

		ret = o.create();
		if(!bNew) g.delAccessCreate("DocOnDemand");
		if(ret!=null)
		{
			o.resetFilters();
			o.setSearchSpec("1=1");
			o.setFieldFilter("ddm_doc_id", String.valueOf(docId));
			o.setFieldFilter("ddm_from_dt", now);
			o.setFieldFilter("ddm_user_id", g.getUserUniqueId());
			List<String[]> v = o.search(false);
			if(!v.isEmpty())
			{
				row_id = v.get(0)[0];
				if(o.select(row_id))
				{
					o.setFieldValue("ddm_motiv", message);
					boolean bUpd = g.accessUpdate("DocOnDemand");
					if(!bUpd) g.addAccessUpdate("DocOnDemand");
					ret = o.update();
					if(!bUpd) g.delAccessUpdate("DocOnDemand");
				}
			}
		}
		else
		{
			row_id = o.getRowId();
			o.select(row_id);
		}
		o.setSearchSpec(olds);

		// Send message
		if(!Tool.isEmpty(email))
		{
			ObjectField relPath = o.getField("dbd_path");
			ObjectField loginResp = o.getInput("dbd_resp_id.usr_login");
			ObjectField loginDemd = o.getInput("ddm_user_id.usr_login");
			ObjectField emailDemd = o.getInput("ddm_user_id.usr_email");
			ObjectField fromDate = o.getField("ddm_from_dt");
			ObjectField toDate = o.getField("ddm_to_dt");
			ObjectField msgResp = o.getField("ddm_resp_msg");
			ObjectField status = o.getField("ddm_status");
			ObjectField motivat = o.getField("ddm_motiv");

			String subject = "[DocOnDemand] "+status.getValue()+": "+relPath.getValue();

			String msg = subject+"\n"+
							"-----------------------------------\n"+
							loginDemd.getDisplay()+": "+ loginDemd.getValue()+"\n"+
							loginResp.getDisplay()+": "+ loginResp.getValue()+"\n"+
							relPath.getDisplay()+": "+ relPath.getValue()+"\n"+
							fromDate.getDisplay()+": "+fromDate.getValue()+"\n"+
							toDate.getDisplay()+": "+toDate.getValue()+"\n\n";

			msg += ">>> "+HTMLTool.getMainURL("direct="+
							HTTPTool.encode(HTMLTool.getFormURL("DocOnDemand",null,docId,null)))+"\n\n";

			if(motivat.getValue().length()>0) msg += motivat.getDisplay()+":\n"+motivat.getValue()+"\n\n";
			if(msgResp.getValue().length()>0) msg += msgResp.getDisplay()+":\n"+msgResp.getValue()+"\n\n";
			String copy = emailDemd.getValue();
			if(Tool.isEmpty(copy)) copy = email;
			new Mail(g).send(new String[]{email},null,new String[]{copy},null,subject,msg);
		}
		return ret;
	}
}
