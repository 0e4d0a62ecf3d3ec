/*
 * Serves the document popup and download pages: display reads the action, object, field, row id
 * and document id from the request, and from multipart form fields when a file is posted, then
 * streams a file, renders the metadata and grant form, the on-demand request dialog, the search
 * form or results, deletes, or uploads. Instance fields keep a context of referenced object,
 * field, row, input id, bookshelf, metadata values, responsible login, group grants and on-demand
 * flag; setObjectContext and displayForm fill it and upload hands it to DocTool.upload, so a form
 * step must come before the upload on the same instance. Access uses the five-slot array from
 * getDocGrant plus one-time entries that DocumentDB.addAccess records and controlRefFileAccess
 * consumes. init must run first, since every method reads m_html.
 */
package com.lanvono.webapp;

import com.lanvono.util.AppLog;
import com.lanvono.util.Bookshelf;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectService;
import com.lanvono.util.ScriptedGrantHooks;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.FileSizeException;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.IndexTool;
import com.lanvono.util.tools.SearchItem;
import com.lanvono.util.tools.SearchResult;
import com.lanvono.webapp.tools.ServletTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * Document page handler. Controls the grants, the display and the upload
 * of documents through the documents storage.
 */
public class ObjectDocument implements Serializable {
	/**
	 * The context fields below are instance state kept between requests, so serialized instances
	 * carry a half-finished upload context with them.
	 */
	private static final long serialVersionUID = 1L;

	/** Indexation flag */
	private boolean isIndexActive = false;

	/** Grant flag */
	private boolean isGrantActive = false;

	/** Book shelf referenced object */
	private String m_object_context = null;

	/** Book shelf referenced field */
	private String m_field_context = null;

	/** Book shelf input ID */
	private String m_input_context = null;

	/** Book shelf id context */
	private String m_id_context = null;

	/** Book shelf context */
	private String m_bookshelf_context = null;

	/** Book shelf values context */
	private List<String> m_val_context = null;

	/** Book shelf responsible context */
	private String m_resp_context = null;

	/** Book shelf on-demand flag */
	private boolean m_ondemand_context = false;

	/** Book shelf groups context */
	private HashMap<String, String> m_grp_context = null;

	/** Maximum document size (1Gb) */
	public static final long DOC_MAX_SIZE = 1073741824L;

	/** HTML page reference */
	protected HTMLPage m_html = null;

	/**
	* Initialization
	* @param h HTML page
	*/
	public void init(HTMLPage h) {
		// Only the first call binds the page; later calls with another HTMLPage are ignored. The
		// index and grant switches are read once here, so later changes in DocTool settings are
		// not seen by this instance.
		if (m_html == null) {
			try {
				// m_html is assigned before the DocTool calls, so the log call in the catch block
				// can still read the grant from it.
				m_html = h;
				isIndexActive = DocTool.isIndexActive();
				isGrantActive = DocTool.isGrantActive();
			} catch (Exception e) {
				AppLog.log("ECORED0001", this.getClass(), "init", new String[] {"Doc error"}, e, m_html.getGrant());
			}
		}
	}

	/**
	* Set object context
	*/
	public void setObjectContext(Grant g, String obj, String fld, String rowid) {
		// Object, field and row id are stored even with a null grant; the externform action calls
		// this with all nulls to clear them, which leaves the bookshelf, values, responsible and
		// groups from earlier calls in place.
		m_object_context = obj;
		m_field_context = fld;
		m_id_context = rowid;
		if (g == null) {
			return;
		}
		// A new list replaces the previous one, so values read for an earlier row are not kept; it
		// stays empty when the field has no bookshelf or the row is not found.
		m_val_context = new ArrayList<String>();
		try {
			m_bookshelf_context = DocTool.getBookshelfOfField(fld);
			if (m_bookshelf_context != null) {
				// The row is read through an instance named doc_ plus the object name, which
				// differs from the default the_ instance name that display uses.
				ObjectDB o = g.getObject("doc_" + obj, obj);
				// Filters left on that instance are cleared first so that selecting by row id is
				// not narrowed by them.
				o.resetFilters();
				if (o.select(rowid)) {
					Bookshelf b = DocTool.getBookshelf(m_bookshelf_context);
					List<ObjectField> list = b.getFields(g);
					// Values are added in the bookshelf's field order, so entry i of m_val_context
					// belongs to field i of getFields; displayForm reads them back by that same
					// index.
					for (int i = 0; list != null && i < list.size(); i++) {
						ObjectField f = list.get(i);
						m_val_context.add(o.getFieldValue(f.getName()));
					}
				}
			}
		} catch (Exception e) {
			// A failure is logged and whatever was added to the value list before it is kept.
			AppLog.error(this.getClass(), "setObjectContext", "Load values error", e, g);
		}
	}

	/**
	* Get max-age value on GET parameters
	* @param request Servlet request
	* @return Cache control max-age header value
	*/
	private int getMaxAge(HttpServletRequest request) {
		// With cache=true the grant's configured max-age is used, otherwise 0; the value is passed
		// on to ServletTool.writeStream as the cache header age.
		boolean c = ServletTool.getBooleanParamValue(request, "cache");
		return c ? ServletTool.getCacheMaxAge(m_html.getGrant()) : 0;
	}

	/**
	* Get thumbnail flag on GET parameters
	* @param request Servlet request
	* @return Thumbnail flag
	*/
	private boolean getThumbnail(HttpServletRequest request) {
		// When true, controlRefFileAccess streams the document's thumbnail and sends it as
		// image/png instead of the file's own content type.
		return ServletTool.getBooleanParamValue(request, "thumbnail");
	}

	/**
	* Display document.
	* @param request Servlet request
	* @param response Servlet response
	* @return HTML page to display
	*/
	public String display(HttpServletRequest request, HttpServletResponse response) {

		// Stays empty when there is no grant, when multipart parsing fails, or when an open branch
		// writes nothing.
		String t = "";

		// Without a grant there is no user context, so an empty page is returned.
		if (m_html.getGrant() == null) {
			return t;
		}

		// Requests that share this Grant object run one at a time, which also keeps them from
		// interleaving on this instance's context fields.
		synchronized (m_html.getGrant()) {
			String action = ServletTool.getParamValue(request, "action");
			String obj = ServletTool.getParamValue(request, "object");
			String inst = ServletTool.getParamValue(request, "inst");
			if (Tool.isEmpty(inst)) {
				// With no instance name given, the default the_ plus the object name is used, e.g.
				// object Contact gives the_Contact.
				inst = "the_" + obj;
			}
			String field = ServletTool.getParamValue(request, "field");
			// The row id comes from the usual request parameters first and falls back to objectid;
			// doc_id likewise falls back to id.
			String rowId = ServletTool.getRowIdFromRequest(null, request);
			if (Tool.isEmpty(rowId)) {
				rowId = ServletTool.getParamValue(request, "objectid");
			}
			String docId = ServletTool.getParamValue(request, "doc_id");
			if (Tool.isEmpty(docId)) {
				docId = ServletTool.getParamValue(request, "id");
			}

			if (!Tool.isEmpty(obj)) {
				ObjectDB o = m_html.getGrant().getObject(inst, obj);
				// Service objects supply their documents through dbdocService, so they skip the
				// document storage, the grant checks and every action below and are always
				// streamed directly.
				if (o.isServiceSpecific()) {
					ObjectService os = (ObjectService)o;
					DocumentDB d = os.dbdocService(rowId, field);
					String cdisp = ServletTool.getParamValue(request, "cdisp");
					// Content disposition defaults to attachment unless cdisp asks for something
					// else, such as inline.
					if (Tool.isEmpty(cdisp)) {
						cdisp = "attachment";
					}
					try {
						displayFile(d.getInputStream(), d.getName(), d.getContentType(), cdisp, getMaxAge(request), request, response);
					} catch (Exception e) {
						// The strings binary and notfound are returned instead of HTML: binary
						// once the file has been written to the response, notfound when it could
						// not be produced.
						AppLog.error(this.getClass(), "display", "Error on service object document", e, null);
						return "notfound";
					}
					return "binary";
				}
			}

			// The lookup in m_document replaces docId with the row id returned by the query, and a
			// non-numeric id is replaced by an empty string so later steps see no document id.
			if (!Tool.isEmpty(docId)) {
				// Only numeric document IDs are looked up
				docId = docId.matches("\\d+") ? m_html.getGrant().simpleQuery("select row_id from m_document where row_id=" + docId) : "";
			}

			String uploadPath = null;
			byte[] uploadData = null;
			String msg = null;
			// In a multipart post the form fields override the query values read above; when a
			// name repeats, the last part wins, and row_id/objectid and doc_id/id each map to the
			// same variable.
			if (ServletFileUpload.isMultipartContent(request)) {
				try {
					ServletFileUpload upload = new ServletFileUpload();
					FileItemIterator iter = upload.getItemIterator(request);
					while (iter.hasNext()) {
						FileItemStream item = iter.next();
						InputStream stream = item.openStream();
						if (item.isFormField()) {
							String name = item.getFieldName();
							if ("object".equals(name)) {
								obj = Streams.asString(stream);
							} else if ("field".equals(name)) {
								field = Streams.asString(stream);
							} else if ("row_id".equals(name)) {
								rowId = Streams.asString(stream);
							} else if ("objectid".equals(name)) {
								rowId = Streams.asString(stream);
							} else if ("doc_id".equals(name)) {
								docId = Streams.asString(stream);
							} else if ("id".equals(name)) {
								docId = Streams.asString(stream);
							} else if ("action".equals(name)) {
								action = Streams.asString(stream);
							}
						} else {
							// The file part is read fully into memory, up to the grant's maximum
							// upload size; with several file parts only the last one is kept.
							long limit = m_html.getGrant().getMaxUploadSize();
							// Backslashes in the client file name become slashes, e.g. a name sent
							// as dir\report.pdf becomes dir/report.pdf.
							uploadPath = item.getName().replaceAll("\\\\", "/");
							uploadData = Tool.getBytes(item.openStream(), limit);
						}
					}
				} catch (FileSizeException e) {
					// An oversized file turns the request into the form action so the form is
					// shown again with a warning; the exception message is used as the limit,
					// followed by Mo.
					action = "form";
					String limit = e.getMessage();
					msg = m_html.T("ERR_MAX_UPLOAD_SIZE") + " " + limit + "Mo";
				} catch (Exception e) {
					// Any other parsing error is logged and an empty page returned.
					AppLog.log("ECORED0001", this.getClass(), "display", new String[] {"Multipart request error"}, e, m_html.getGrant());
					return t;
				}
			}

			// Read again here because the service-object branch above keeps its own value in its
			// own scope.
			String cdisp = ServletTool.getParamValue(request, "cdisp");
			if (Tool.isEmpty(cdisp)) {
				cdisp = "attachment";
			}

			// Display action
			boolean toUpload = false;
			if("get".equals(action)) {
				String path = ServletTool.getParamValue(request, "path");
				String mime = ServletTool.getParamValue(request, "mime");
				// The path must resolve inside the document directory, otherwise nothing is
				// streamed.
				if (!isInDocDir(path)) {
					return "notfound";
				}
				displayFile(path, mime, cdisp, getMaxAge(request), request, response);
				return "binary";
			} else if ("form".equals(action)) {
				// The input id names the opener's field; it is used later by the delete and upload
				// scripts to update that field.
				m_input_context = ServletTool.getParamValue(request, "input");
				setObjectContext(m_html.getGrant(), obj, field, rowId);
				// Step 0 shows the document form; msg carries the upload size warning when the
				// form action came from a FileSizeException.
				t = displayForm(request, 0, obj, field, rowId, docId, msg);
			} else if ("close".equals(action)) {
				t = HTMLTool.jsBlock("window.close();");
			} else if ("save".equals(action)) {
				// Step 4 saves metadata and grants; a null result means the save succeeded and the
				// popup closes.
				t = displayForm(request, 4, obj, field, rowId, docId, null);
				if (t == null) {
					t = HTMLTool.jsBlock("window.close();");
				}
			} else if ("upload".equals(action)) {
				// Step 1 validates the metadata; null means it passed on a multipart post, so the
				// file upload below runs.
				t = displayForm(request, 1, obj, field, rowId, docId, null);
				toUpload = (t == null);
			} else if ("ondemand".equals(action)) {
				// Null comes back when the document or its responsible login is missing, and the
				// popup just closes.
				t = displayOnDemand(request, 0);
				if (t == null) {
					t = HTMLTool.jsBlock("window.close();");
				}
			} else if ("send".equals(action)) {
				t = displayOnDemand(request, 1);
				// The dialog chosen depends only on whether displayOnDemand returned null:
				// non-null output is followed by the DOC_DEMAND_KO dialog, null by DOC_DEMAND_OK.
				if (t != null) {
					t = t + HTMLTool.jsBlock("Lanvono.UI.okDialog(\"" + Tool.toJS(m_html.T("DOC_DEMAND_KO")) + "\", function() { window.close(); });");
				} else {
					t = HTMLTool.jsBlock("Lanvono.UI.okDialog(\"" + Tool.toJS(m_html.T("DOC_DEMAND_OK")) + "\", function() { window.close(); });");
				}
			} else if ("delete".equals(action)) {
				// Step 3 deletes the document; on success the script clears the opener's value and
				// file name fields and blanks its preview image, using the input and object
				// context stored by an earlier form request.
				t = displayForm(request, 3, obj, field, rowId, docId, null);
				if (t == null) {
					// Errors inside the opener script are swallowed so the popup still closes when
					// the opener page has changed or is gone.
					t = HTMLTool.jsBlock("try {window.opener.fieldChanged(\"" + m_input_context + "\", \"" + m_object_context + "\");"
						+ "window.opener.getField(\"" + m_input_context + "\").value = \"\";"
						+ "window.opener.getField(\"file_" + m_input_context + "\").value = \"\";"
						+ "var i = window.opener.document.getElementById(\""+HTMLTool.getFormInputId("objectform", "img_" + m_input_context)+"\");"
						+ "if (i && i.src) { i.title = \"\";i.src = \"../images/icon/blank.png?refreshimg=\" + Math.random();i.style.width = 1 + \"px\";i.style.height = 1 + \"px\";}"
						+ "} catch(err) {}"
						+ "window.close();");
				}

			// Open action
			} else if (!Tool.isEmpty(obj) && !Tool.isEmpty(rowId) && !Tool.isEmpty(field)) {
				// document field is given -> download this field's file
				if (controlRefFileAccess(docId, obj, field, rowId, request, response, cdisp))
					return "binary";
				// Reached when object, row id and field are all given and no known action matched,
				// including searchform, externform and search, which come later in the chain; the
				// file is sent only if controlRefFileAccess grants access.
				return "notfound";
			} else if ("_docextern".equals(obj) && !Tool.isEmpty(docId)) {
				// document ID is given but not a field -> extern file or freestanding file
				try {
					// Only a full download grant (1) opens here; on-demand (2) or none (0) fall
					// through and return the empty page.
					if (canDownload(docId) == 1) {
						DocumentDB ddb = DocTool.getDocument(m_html.getGrant(), docId, false, false);
						if (ddb != null) {
							String bookshelf = ddb.getBookshelfName();
							// For documents of a non-standalone bookshelf the request is
							// redirected to the referenced row checks, using the object, field and
							// row stored in the document, so the row-level rules of
							// controlRefFileAccess apply.
							if (!DocTool.getBookshelf(bookshelf).isStandalone()) {
								obj = ddb.getObjectRef();
								field = ddb.getFieldRef();
								rowId = ddb.getRowIdRef();
								if (controlRefFileAccess(docId, obj, field, rowId, request, response, cdisp))
									return "binary";
								return "notfound";
							}
							else if (displayFile(docId, cdisp, getMaxAge(request), request, response))
								return "binary";
						}
					}
				} catch (Exception e) {
					// Errors here are logged and the empty page is returned.
					AppLog.log("ECORED0001", this.getClass(), "init", new String[] {"Open extern file error"}, e, m_html.getGrant());
				}

			// Search action
			} else if ("searchform".equals(action)) {
				// Builds the search form with bookshelf choice, free text and per-field filters.
				t = displaySearch(request);
			} else if ("externform".equals(action)) {
				// Clears object, field and row id only, then step 5 shows the list of external
				// bookshelves.
				setObjectContext(null, null, null, null);
				t = displayForm(request, 5, obj, field, rowId, docId, null);
			} else if ("search".equals(action)) {
				try {
					// displayList returns either result HTML or a URL back to the search form; the
					// text is treated as a redirect target when it contains the base document URL
					// after its first character or the ALL_docblob.jsp page name.
					t = displayList(request);
					if (t.indexOf(HTMLTool.getDocumentURL(null)) > 0 || t.indexOf("ALL_docblob.jsp") >= 0) {
						// Responsive grants are redirected by script, the others by an HTTP
						// redirect.
						ServletTool.redirect(request, response, t, m_html.getGrant().isResponsive() ? ServletTool.REDIRECT_TYPE_JS : ServletTool.REDIRECT_TYPE_HTTP);
					}
				} catch (Exception e) {
				}
			}
			else toUpload = true;

			// Upload
			if (toUpload) {
				// Runs after a successful upload step and also whenever no action or open branch
				// matched, using the file captured from the multipart loop; for non-multipart
				// requests the path and data stay null.
				t = toUpload(docId, uploadPath, uploadData, false);
			}

			return t;
		}
	}

	/**
	* Check that a path resolves inside the document directory
	* @param path absolute path or relative to the document directory
	* @return true if the path stays inside the document directory
	*/
	private boolean isInDocDir(String path) {
		// A null path is refused at once.
		if (path == null) {
			return false;
		}
		try {
			String dir = m_html.getGrant().getDocDir();
			// Both sides are made canonical, which resolves dot segments and links, before
			// comparing; e.g. base /data/docs with path ../etc/x gives /data/etc/x, which is
			// outside, so false.
			File base = new File(dir + "/").getCanonicalFile();
			File f = new File(path);
			if (!f.isAbsolute()) {
				// Relative paths are resolved against the document directory, the same rule
				// displayFile uses for a path.
				f = new File(dir + "/" + path);
			}
			// Path.startsWith compares whole name elements, so /data/docs2/x does not count as
			// inside /data/docs.
			return f.getCanonicalFile().toPath().startsWith(base.toPath());
		} catch (Exception e) {
			// Any error, such as a failure to make a path canonical, counts as outside.
			return false;
		}
	}

	/**
	* Control access to document of referenced object
	* @param docId id of current document
	* @param object Referenced object name
	* @param field Referenced document field name
	* @param rowId Current document row ID
	* @param request Servlet request
	* @param response Servlet response
	* @param cdisp Content disposition
	* @return boolean
	*/
	private boolean controlRefFileAccess(String docId, String object, String field, String rowId, HttpServletRequest request, HttpServletResponse response, String cdisp) {
		if (Tool.isEmpty(docId)) {
			// Without an explicit document id, the id is looked up from the object, field and row.
			docId = DocumentDB.getDocumentId(m_html.getGrant(), object, field, rowId);
		}
		if (Tool.isEmpty(docId)) {
			return false;
		}
		boolean ret = false;
		DocumentDB doc = DocTool.getDocument(m_html.getGrant(), docId, false, false);
		if (doc == null) {
			return false;
		}
		// The file name is the part after the last slash, e.g. a/b/report.pdf gives report.pdf; a
		// path without a slash is used whole since lastIndexOf returns -1.
		String name = doc.getPath().substring(doc.getPath().lastIndexOf('/') + 1);
		// The stream is opened before the access checks; if opening fails, false is returned
		// before any check or download hook.
		boolean thumbnail = getThumbnail(request);
		InputStream in = null;
		try {
			in = thumbnail ? doc.getThumbnailInputStream() : doc.getInputStream();
		} catch (Exception e) {
			return false;
		}

		// First level: a one-time access recorded by DocumentDB.addAccess (in displayForm,
		// toUpload or the static URL helpers) lets the file out and is removed right after, so the
		// next request for the same id must pass the second level.
		if (DocumentDB.checkAccess(m_html.getGrant(), docId)) {
			// First level - Open from the list of all extern opened files
			ret = true;
			displayFile(in, name, thumbnail ? "image/png" : doc.getContentType(), cdisp, getMaxAge(request), request, response);
			DocumentDB.removeAccess(m_html.getGrant(), docId);
		} else if (canDownload(docId) == 1) {
			// Second level - Open from downloading grant
			ObjectDB o = m_html.getGrant().getTmpObject(object);
			o.resetFilters();
			ObjectField f = o.getField(field, false);
			if (f != null) {
				if (f.isDocument() && o.select(rowId) && f.getValue().equals(docId)) {
					ret = true;
					displayFile(in, name, thumbnail ? "image/png" : doc.getContentType(), cdisp, getMaxAge(request), request, response);
				}
			}
		}
		// The stream is closed whether or not anything was sent.
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) { }
		}
		// The download hook runs whenever the document was found and its stream opened, whatever
		// ret is.
		ScriptedGrantHooks.downloadDocument(m_html.getGrant(), doc);

		return ret;
	}

	/** 
	* Display search documents from index
	* @param request Servlet request
	* @return HTML page to display
	*/
	public String displaySearch(HttpServletRequest request) {
		// The language picks the bookshelf labels shown in the select list and tab titles.
		String lang = m_html.getGrant().getLang();
		StringBuilder t = new StringBuilder();
		String formName = "objectform";
		t.append(HTMLTool.openSimpleForm(formName, HTMLTool.getDocumentURL(null), "POST"));
		t.append("<input name=\"action\" type=\"hidden\" value=\"\">");

		t.append("<table class=\"workform\">");
		t.append("<tr>");
		t.append("<td class=\"workfieldname\"><div class=\"workfieldname\">" + m_html.T("BOOKSHELF") + "</div></td>");

		// Bookshelves chosen in the previous search are marked selected again.
		String bookshelfs[] = ServletTool.getParamValues(request, "bookshelf");
		Map<String, Bookshelf> h = null;
		try {
			// A failure leaves h null, which ends in the No bookshelf text.
			h = DocTool.getAllBookshelfs();
		} catch (Exception e) {
		}

		if (h != null && !h.isEmpty()) {
			// The list box shows at most 7 rows; the count is taken over all bookshelves,
			// including ones hidden by the access filter below.
			int size = Math.min(7, h.size());
			t.append("<td class=\"workfield\"><div class=\"workfield\">");
			t.append("<select class=\"normal\" name=\"bookshelf\" multiple size=\""+size+"\">");
			for (Iterator<Bookshelf> e = h.values().iterator(); e.hasNext();) {
				Bookshelf b = e.next();
				// A bookshelf is offered when it is standalone or the user can access its object.
				if (b.isStandalone() || m_html.getGrant().accessObject(b.getObjectName())) {
					String sel = "";
					for (int i = 0; bookshelfs != null && i < bookshelfs.length; i++) {
						if (b.getName().equals(bookshelfs[i])) {
							sel = " selected";
						}
					}
					t.append("<option value=\"" + b.getName() + "\"" + sel + ">" + b.getDisplay(lang) + "</option>");
				}
			}
			t.append("</select></div></td>");
			// The selection help is shown only when the list shows more than one row.
			if (size > 1) {
				t.append("<td>" + HTMLTool.help(Tool.toHTML(m_html.T("BOOKSHELF_SEL")) + "<br/>" + Tool.toHTML(m_html.T("BOOKSHELF_SEL_HELP"))) + "</td>");
			} else {
				t.append("<td>&nbsp;</td>");
			}
			t.append("</tr>");

			String val = ServletTool.getParamValue(request, "expr");
			t.append("<tr>");
			t.append("<td class=\"workfieldname\"><div class=\"workfieldname\">" + m_html.T("SEARCH") + "</div></td>");
			t.append("<td class=\"workfield\"><div class=\"workfield\">");
			// The previous search expression is echoed back, HTML-escaped.
			t.append("<input class=\"normal\" type=\"text\" name=\"expr\" size=\"50\" value=\"" + Tool.toHTML(val) + "\">&nbsp;");
			t.append("<input type=\"submit\" class=\"button\" value=\""+m_html.T("SEARCH")+"\" onclick=\"getField('action').value = 'search';\">");
			t.append("</div></td>");
			t.append("<td>" + HTMLTool.help(Tool.toHTML(m_html.T("BOOKSHELF_REQ")) + "<br/>" + m_html.T("BOOKSHELF_REQ_HELP")) + "</td>");
			t.append("</tr>");


			t.append("<tr><td colspan=\"3\" class=\"area\"><div>");
			t.append(Tool.toHTML(m_html.T("BOOKSHELF_REQ2")));
			t.append("</div></td></tr>");

			// One refine tab is built for every bookshelf in the map, without the access filter
			// used for the select list.
			String titles[] = new String[h.size()];
			String contents[] = new String[h.size()];
			int itab = 0;
			for (Iterator<Bookshelf> e = h.values().iterator(); e.hasNext();) {
				StringBuilder tab = new StringBuilder();
				Bookshelf b = e.next();
				titles[itab] = b.getDisplay(lang);
				tab.append("<table>");
				List<ObjectField> list = b.getFields(m_html.getGrant());
				for (int i = 0; list != null && i < list.size(); i++) {
					ObjectField f = list.get(i);
					String disp = Tool.toHTML(f.getDisplay());
					tab.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + disp + "</div></td>");

					// Filter inputs are named filter_ plus the field name; displayList collects
					// every parameter with that prefix, so fields with the same name in different
					// bookshelves share one input name.
					String input = "filter_"+f.getName();
					val = ServletTool.getParamValue(request, input);

					tab.append("<td class=\"workfield\"><div class=\"workfield\">");
					switch (f.getType()) {
					case ObjectField.TYPE_DATE:
						tab.append("<input class=\"normal\" type=\"text\" name=\""+input+"\" size=\"10\" value=\"" + Tool.toHTML(val) + "\" placeholder=\"" + m_html.getGrant().getDateFormat() + "\">");
						tab.append("<a href=\"javascript:new Lanvono.Calendar('" + formName + "', '" + input + "', 'cal', false).display();\">");
						tab.append("<img class=\"icon\" id=\"" + HTMLTool.getFormButtonId(formName, input) + "\" src=\"" + HTMLTool.getIconURL(m_html.getGrant(), "cal") + "\"></a>");
						break;
					case ObjectField.TYPE_DATETIME:
						tab.append("<input class=\"normal\" type=\"text\" name=\""+input+"\" size=\"19\" value=\"" + Tool.toHTML(val) + "\" placeholder=\"" + m_html.getGrant().getDateFormat() + " hh:mm:ss\">");
						tab.append("<a href=\"javascript:new Lanvono.Calendar('" + formName + "', '" + input + "', 'cal', true).display();\">");
						tab.append("<img class=\"icon\" id=\"" + HTMLTool.getFormButtonId(formName, input) + "\" src=\"" + HTMLTool.getIconURL(m_html.getGrant(), "cal") + "\"></a>");
						break;
					case ObjectField.TYPE_TIME:
						tab.append("<input class=\"normal\" type=\"text\" name=\""+input+"\" size=\"8\" value=\"" + Tool.toHTML(val) + "\" placeholder=\"hh:mm:ss\">");
						break;
					case ObjectField.TYPE_ENUM:
						tab.append("<select class=\"normal\" name=\""+ input + "\">");
						if (!f.isRequired()) {
							tab.append("<option value=\"\">&nbsp;</option>");
						}
						// Codes and values are read by the same index j, bounded by the length of
						// the code array.
						for (int j = 0; j < f.getList().getCodes(true).length; j++) {
							String ec = f.getList().getCode(j);
							String ev = f.getList().getValue(j);
							tab.append("<option value=\"" + ec + "\" " + (ec.equals(val) ? "selected" : "") + ">" + Tool.toHTML(ev) + "</option>");
						}
						tab.append("</select>");
						break;
					default :
						tab.append("<input class=\"normal\" type=\"text\" name=\"" + input + "\" size=\"50\" value=\""+Tool.toHTML(val)+"\">");
						break;
					}
					tab.append("</div></td></tr>");
				}
				tab.append("</table>");

				contents[itab] = tab.toString();
				itab++;
			}


			t.append("<tr><td colspan=\"3\" class=\"area\">");
			t.append(HTMLTool.multipleArea(m_html.getGrant(), formName, "refine", titles, contents, null,	0, false, false, null, 0, null));
			t.append("</td></tr>");

			t.append("</table>");
			t.append(HTMLTool.closeForm(formName));

			// The calendar popup is appended after the bordered form so the date inputs' calendar
			// links have a target.
			String calpopup = HTMLTool.urlPopup(m_html.getGrant(), formName, "cal",
					HTMLTool.getIconURL(m_html.getGrant(), "cal"),
					"&nbsp;",
					true,
					null);

			// The navigator bar is optional; an empty string is used when the page has none.
			Navigator nav = m_html.getNavigator();
			return HTMLTool.title(m_html.getGrant(), Tool.toHTML(m_html.getGrant().T("SEARCH")), "document",
					null,
					nav == null ? "" : nav.display(m_html.getGrant()),
					null) +
					HTMLTool.border(t.toString(), null, null) + calpopup;
		}

		return "No bookshelf.";
	}

	/**
	* Display on-demand document dialog
	* @param request Servlet request
	* @param step Upload step
	* @return HTML page to display
	*/
	public String displayOnDemand(HttpServletRequest request, int step) {
		StringBuilder t = new StringBuilder();
		// The document id comes from doc_id, falling back to id, as in display.
		String docId = ServletTool.getParamValue(request, "doc_id");
		if (Tool.isEmpty(docId)) {
			docId = ServletTool.getParamValue(request, "id");
		}

		DocumentDB ddb = null;
		try {
			// A lookup failure is ignored and handled like a missing document.
			ddb = DocTool.getDocument(m_html.getGrant(), docId, true, true);
		} catch (Exception e) {
		}

		// Null is returned when there is no document or no responsible login, and display turns
		// that into closing the popup.
		if (ddb == null) {
			return null;
		}

		String resp = ddb.getRespLogin();
		if (resp == null || resp.length() == 0) {
			return null;
		}

		// Step 0 renders the request form; any other step sends the request.
		if (step == 0) {
			String formName = "objectform";
			t.append(HTMLTool.openSimpleForm(formName, HTMLTool.getDocumentURL(null), "POST"));
			t.append("<input name=\"action\" type=\"hidden\" value=\"\">");
			t.append("<table class=\"workform\">");

			t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + m_html.T("DOC_ONDEMAND_SEND") + "</div></td>");
			t.append("<td class=\"workfield\"><div class=\"workfield\">");
			t.append(Tool.toHTML(ddb.getName()) + "<br/><br/>");
			t.append(Tool.toHTML(ddb.getMIME()) + "<br/>");
			// Size is shown in whole kilobytes by integer division, e.g. 1536 bytes gives 1ko.
			t.append(Tool.toHTML("" + (ddb.getSize() / 1024) + "ko") + "</div></td></tr>");

			// Single quotes in the login are doubled before it is placed in the SQL string
			// literal.
			String email =  m_html.getGrant().simpleQuery("select usr_email from m_user where usr_login='" + resp.replace("'", "''") + "'");

			t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">");
			t.append(m_html.T("DOC_RESP") + "</div></td>");
			t.append("<td class=\"workfield\"><div class=\"workfield\">" + Tool.toHTML(resp) + "<br/>");
			// The responsible's email is prefilled but editable; it is posted with the reason to
			// the send step.
			t.append("Email:&nbsp;<input type=\"text\" name=\"email\" size=\"50\" value=\"" + email + "\">");
			t.append("</div></td></tr>");

			t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">");
			t.append(m_html.T("DOC_MOTIF") + "</div></td>");
			t.append("<td class=\"workfield\"><div class=\"workfield\">");
			t.append("<textarea name=\"motiv\" cols=\"50\" rows=\"7\"></textarea>");
			t.append("</div></td></tr>");

			t.append("<tr><td colspan=2 align=center>");
			t.append("<input type=\"submit\" class=\"button\" value=\"" + m_html.T("SEND") + "\" onclick=\"getField('action').value = 'send';\">&nbsp;");
			t.append("<input type=\"submit\" class=\"button\" value=\"" + m_html.T("CLOSE") + "\" onclick=\"getField('action').value = 'close';\">");
			// The document id travels as a hidden field so the send step can find the document
			// again.
			t.append("<input type=\"hidden\" name=\"doc_id\" value=\"" + docId + "\">");
			t.append("</td></tr></table>");
			t.append(HTMLTool.closeForm(formName));
		} else {
			String email = ServletTool.getParamValue(request, "email");
			String motiv = ServletTool.getParamValue(request, "motiv");
			try {
				// The text returned by sendDocDemand is shown as is; an exception is logged and
				// leaves the output empty.
				t.append(DocTool.sendDocDemand(m_html.getGrant(), docId, email, motiv));
			} catch (Exception e) {
				AppLog.log("ECORED0001", this.getClass(), "displayOnDemand", new String[] {"Error sending demand"}, e, m_html.getGrant());
			}
		}

		return HTMLTool.border(t.toString(), null, null, null);
	}

	/**
	* Display list of referenced documents
	* @param request Servlet request
	* @return HTML page to display
	* @throws Exception error
	*/
	public String displayList(HttpServletRequest request) throws Exception {
		Grant g = m_html.getGrant();
		// url_srh rebuilds the search request as a URL back to the search form; it is returned
		// instead of HTML when nothing is found.
		String url_srh = HTMLTool.getDocumentURL("action=searchform");
		List<String> bookshelfs = new ArrayList<String>();
		String bsNames[] = ServletTool.getParamValues(request, "bookshelf");
		// With no bookshelf chosen, every bookshelf the user may see is searched.
		if (Tool.isEmpty(bsNames)) {
			Iterator<Bookshelf> e = null;
			try {
				e = DocTool.getAllBookshelfs().values().iterator();
			} catch (Exception e1) {
			}
			while (e.hasNext()) {
				Bookshelf bs = e.next();
				if (bs.isStandalone() || g.accessObject(bs.getObjectName())) {
					String bsName = bs.getName();
					bookshelfs.add(bsName);
					url_srh += "&bookshelf=" + bsName;
				}
			}
		} else {
			// Chosen names are kept only if visible to the user; names whose lookup fails are
			// skipped silently.
			for (int i = 0; i < bsNames.length; i++) {
				try {
					Bookshelf bs = DocTool.getBookshelf(bsNames[i]);
					if (bs.isStandalone() || g.accessObject(bs.getObjectName())) {
						bookshelfs.add(bsNames[i]);
						url_srh += "&bookshelf=" + bsNames[i];
					}
				} catch (Exception e) {
				}
			}
		}

		String expr = ServletTool.getParamValue(request, "expr");
		if (!Tool.isEmpty(expr)) {
			// The expression is URL-encoded before being added to the return URL.
			url_srh += "&expr=" + Tool.toHTTP(expr);
		}

		Map<String, String> filter = new HashMap<String, String>();
		Enumeration<String> field = request.getParameterNames();
		while (field != null && field.hasMoreElements()) {
			String name = field.nextElement();
			if(name.startsWith("filter_")) {
				String value = ServletTool.getParamValue(request, name);
				if (!Tool.isEmpty(value)) {
					// The prefix filter_ has 7 characters, so filter_title becomes the key title;
					// empty values are left out of both the map and the URL.
					filter.put(name.substring(7), value);
					url_srh += "&" + Tool.toHTTP(name) + "=" + Tool.toHTTP(value);
				}
			}
		}

		SearchResult result = null;
		// Without an index tool, result stays null and the search URL is returned.
		IndexTool tool = Tool.getIndexTool();
		if (tool != null) {
			// The grant's maximum row count caps the number of results.
			int max = g.getMaxRows();
			result = tool.searchDoc(g, expr, bookshelfs, filter, max);
		}

		// When the result is missing or empty, display detects the URL and redirects back to the
		// search form.
		if (result == null || Tool.isEmpty(result.items)) {
			return url_srh;
		}
		StringBuilder t = new StringBuilder();
		t.append("<table class=\"workform\"><tr><td class=\"workfield\">");
		t.append("<table><tr><td>");
		// The search icon links back to the form with the same bookshelves, expression and filters
		// filled in.
		t.append("<a href=\"" + url_srh + "\"><img class=\"icon\" src=\"" + HTMLTool.getIconURL(m_html.getGrant(), "search") + "\" title=\"" + m_html.T("SEARCH") + "\"></a>");
		t.append("</td></tr></table>");
		t.append("</td><td class=\"workfield\" colspan=\"5\"><div class=\"workfield\">");
		StringBuilder a = new StringBuilder();
		a.append("<tr>");
		a.append("<td class=\"workheadfieldname\"><div class=\"workheadfieldname\">" + m_html.T("ACTION") + "</div></td>");
		a.append("<td class=\"workheadfieldname\"><div class=\"workheadfieldname\">Score</div></td>");
		a.append("<td class=\"workheadfieldname\"><div class=\"workheadfieldname\">Document</div></td>");
		a.append("<td class=\"workheadfieldname\"><div class=\"workheadfieldname\">Desc</div></td>");
		a.append("</tr>");

		for (int i = 0; i < result.items.size(); i++) {
			SearchItem item = result.items.get(i);
			String score = item.score;
			String docId = item.key;
			String path = item.object;
			a.append("<tr><td class=\"workfieldname\">");
			// Download grant 1 gives an open link through _docextern, 2 an on-demand request link,
			// and 0 no link.
			int can = canDownload(docId);
			if (can == 1) {
				a.append("<a href=\"" + HTMLTool.getDocumentURL("object=_docextern&doc_id=" + docId) + "\" target=\"_blank\">");
				a.append("<img class=\"icon\" src=\"" + HTMLTool.getIconURL(m_html.getGrant(), "open") + "\"/></a>&nbsp;");
			} else if (can == 2) {
				a.append("<a href=\"" + HTMLTool.getDocumentURL("action=ondemand&doc_id=" + docId) + "\" target=\"_blank\">");
				a.append("<img class=\"icon\" src=\"" + HTMLTool.getIconURL(m_html.getGrant(), "book_ondemand") + "\"/></a>&nbsp;");
			}

			try {
				// Documents of a standalone bookshelf also get an edit link to the metadata form;
				// lookup errors just omit it.
				String curBookshelf = DocTool.getBookshelfOfDocId(docId);
				if (DocTool.getBookshelf(curBookshelf).isStandalone()) {
					String url = HTMLTool.getDocumentURL("action=form&doc_id=" + docId);
					a.append("<a href=\"" + url + "\" target=\"_blank\">");
					a.append("<img class=\"icon\" src=\"" + HTMLTool.getIconURL(m_html.getGrant(), "book_edit") + "\"/></a>&nbsp;");
				}
			} catch (Exception e) {	}

			a.append("</td>");
			int sc = 1;
			try {
				// The score text is scaled by 1000 and truncated, e.g. 0.8734 gives 873; an
				// unparsable score stays 1.
				sc = (int) (1000 * Double.parseDouble(score));
			} catch (Exception e) {	}
			a.append("<td class=\"worklist\"><div class=\"worklist\">" + sc + "</div></td>");
			// The item's object value is shown as the document column, HTML-escaped.
			a.append("<td class=\"worklist\"><div class=\"worklist\">" + Tool.toHTML(path) + "</div></td>");
			a.append("<td class=\"worklist\"><ul>");
			for (int j = 0; item.values != null && j < item.values.size(); j++) {
				a.append("<li>").append(Tool.toHTML(item.values.get(j))).append("</li>");
			}
			a.append("</ul></td>");
			a.append("</tr>");
		}
		t.append("<table><tr class=\"workfield\"><td class=\"workfield\"><div class=\"workfield\">");
		// The total is the number of items returned, which the grant's row limit may have capped.
		t.append(m_html.T("TOTAL") + ":" + result.items.size());
		t.append("</div></td></tr></table>");
		t.append("</div></td></tr>").append(a).append("</table>");

		return HTMLTool.border(t.toString(), null, null, null);
	}

	/**
	* Display file from document ID on HTTP response
	* @param id document ID
	* @param contentDisposition content disposition to set
	* @param maxAge Max age for the cache header
	* @param request Servlet request
	* @param response Servlet response
	* @return boolean ok
	 */
	public boolean displayFile(String id, String contentDisposition, int maxAge, HttpServletRequest request, HttpServletResponse response) {
		// Look in downloading grant
		if (canDownload(id) != 1) {
			// Only a full download grant (1) lets the file out; on-demand (2) and none (0) return
			// false.
			return false;
		}
		DocumentDB doc = DocTool.getDocument(m_html.getGrant(), id, false, false);
		if (doc == null) {
			return false;
		}
		try {
			// Name and content type come from the stored document; streaming failures are logged
			// and give false.
			return displayFile(doc.getInputStream(), doc.getName(), doc.getContentType(), contentDisposition, maxAge, request, response);
		} catch (Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "displayFile", new String[] {"Document from ID "+id}, e, m_html.getGrant());
		}
		return false;
	}

	/**
	 * Display file of path on HTTP response
	 * @param path absolute path or relative to the document directory
	 * @param contentType content type
	 * @param contentDisposition content disposition
	 * @param maxAge Max age for the cache header
	 * @param request Servlet request
	 * @param response Servlet response
	 * @return boolean ok
	 */
	public boolean displayFile(String path, String contentType, String contentDisposition, int maxAge, HttpServletRequest request, HttpServletResponse response) {
		InputStream in = null;
		try {
			// An absolute path is used as is; a relative one is resolved under the document
			// directory.
			File f = new File(path);
			String name;
			if (f.isAbsolute()) {
				// file is on disk
			} else {
				f = new File(m_html.getGrant().getDocDir() + "/" + path);
			}
			// A file found on disk is read directly and named by its last path segment.
			if (f.exists()) {
				in = new FileInputStream(f);
				name = f.getName();
			} else {
				// if file doesn't exists, maybe file is in database
				String id = DocumentDB.getDocumentIdFromPath(path);
				// When no file exists, the document id is derived from the original path argument,
				// and the stored document's name replaces the file name.
				DocumentDB doc = DocTool.getDocument(m_html.getGrant(), id, false, false);
				in = doc.getInputStream();
				name = doc.getName();
			}
			// The stream is written by the stream overload and then closed by the finally block.
			return displayFile(in, name, contentType, contentDisposition, maxAge, request, response);
		} catch (Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "displayFile", new String[] {"File from path "+path}, e, m_html.getGrant());
			return false;
		} finally {
			// No-op if already closed, nothing on error here	
			if (in != null) {
				// Close errors are ignored since the response has already been written or failed.
				try {
					in.close();
				} catch (Exception e) { }
			}
		}
	}

	/**
	* Display file from input stream on HTTP response
	* @param in Input stream on the file
	* @param name filename
	* @param contentType content type
	* @param contentDisposition content disposition
	* @param maxAge Max age for the cache header
	* @param request Servlet request
	* @param response Servlet response
	* @return boolean ok
	*/
	public boolean displayFile(InputStream in, String name, String contentType, String contentDisposition, int maxAge, HttpServletRequest request, HttpServletResponse response) {
		// ret stays true unless writing the stream throws.
		boolean ret = true;
		try {
			// writeStream returns the number of bytes sent, which is logged with the file name as
			// a download.
			int size = ServletTool.writeStream(in, name, contentType, contentDisposition, maxAge, request, response);
			AppLog.logDocumentDownload(m_html.getGrant(), name, size);
		} catch (Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "displayFile", new String[] {"File from input stream"}, e, m_html.getGrant());
			ret = false;
		}
		return ret;
	}

	/**
	* Validate document form and set values
	* @param request Servlet request
	* @return Message error
	*/
	private Message validateForm(HttpServletRequest request, DocumentDB ddb, Bookshelf bs, boolean isIndexOn, boolean isGrantOn) {
		// The message collects values, respLogin, onDemand and group entries; errors are raised on
		// it only once all checks ran.
		Message m = new Message();
		ArrayList<String> warn = new ArrayList<String>();
		try {
			// Metadata is only read when indexing applies to this bookshelf.
			if(isIndexOn) {
				List<String> fval = new ArrayList<String>();
				List<ObjectField> list = bs.getFields(m_html.getGrant());
				for (int i = 0; list != null && i < list.size(); i++) {
					ObjectField f = list.get(i);
					String val = ServletTool.getParamValue(request, f.getName(), null);
					// The required check fires only when the value equals the empty string, so a
					// null value does not raise it.
					if (f.isRequired() && "".equals(val)) {
						warn.add(m_html.T("ERR_REQUIRED") + ": " + Tool.toHTML(f.getDisplay()));
					}
					// Empty values are skipped and not added to fval, so fval holds one entry per
					// non-empty field rather than one per field.
					if (Tool.isEmpty(val)) continue;

					switch (f.getType()) {
					case ObjectField.TYPE_DATE:
						// The GUI date is converted to service form; an empty result is accepted,
						// a 10-character result is split at fixed offsets (year 0-4, month 5-7,
						// day 8-10) and checked, and any other length warns.
						val = Tool.convertGuiToService(4, 10, 0, val, m_html.getGrant().getDateFormat(), m_html.getGrant().getLang(), null);
						boolean b = false;
						if (val.length() == 0) {
							b = true;
						}
						if (val.length() == 10) {
							String dd = val.substring(8, 10);
							String MM = val.substring(5, 7);
							String yyyy = val.substring(0, 4);
							b = Tool.isDate(dd, MM, yyyy);
						}
						if (!b) {
							warn.add(m_html.T("ERR_DATE") + ": " + Tool.toHTML(f.getDisplay()));
						}
						break;
					case ObjectField.TYPE_DATETIME:
						// Datetimes follow the same rule at 19 characters, adding hours at 11-13,
						// minutes at 14-16 and seconds at 17-19.
						val = Tool.convertGuiToService(5, 19, 0, val, m_html.getGrant().getDateFormat(), m_html.getGrant().getLang(), null);
						boolean bd = false;
						if (val.length() == 0) {
							bd = true;
						}
						if (val.length() == 19) {
							String dd = val.substring(8, 10);
							String MM = val.substring(5, 7);
							String yyyy = val.substring(0, 4);
							String HH = val.substring(11, 13);
							String mm = val.substring(14, 16);
							String ss = val.substring(17, 19);
							bd = Tool.isDate(dd, MM, yyyy) && Tool.isTime(HH, mm, ss);
						}
						if (!bd) {
							warn.add(m_html.T("ERR_DATETIME") + ": " + Tool.toHTML(f.getDisplay()));
						}
						break;
					case ObjectField.TYPE_TIME:
						// Times are not converted; only an 8-character hh:mm:ss value is checked,
						// split at 0-2, 3-5 and 6-8.
						boolean bt = false;
						if (val.length() == 0) {
							bt = true;
						}
						if (val.length() == 8) {
							String HH = val.substring(0, 2);
							String mm = val.substring(3, 5);
							String ss = val.substring(6, 8);
							bt = Tool.isTime(HH, mm, ss);
						}
						if (!bt) {
							warn.add(m_html.T("ERR_TIME") + ": " + Tool.toHTML(f.getDisplay()));
						}
						break;
					case ObjectField.TYPE_REGEXP:
						String re = f.getRegExp();
						if (!Tool.isEmpty(re)) {
							// The whole value must match the field's pattern; an empty pattern
							// means no check.
							Pattern p = Pattern.compile(re);
							if (!p.matcher(val).matches()) {
								warn.add(m_html.T("ERR_REGEXP") + ": " + Tool.toHTML(f.getDisplay()) + " (" + Tool.toHTML(f.getRegExpMsg()) + ")");
							}
						}
						break;
					}
					// The value is added even when a warning was raised, and date or datetime
					// values are added in their converted form.
					fval.add(val);
				}
				m.put("values", fval);
			}

			if (isGrantOn) {
				// The grant part is read only when the responsible parameter is present; an empty
				// value raises the INDEX_RESP warning.
				String resp = ServletTool.getParamValue(request, "ondemand.usr_login", null);
				if (resp != null) {
					if (resp.length() == 0) {
						warn.add(m_html.T("INDEX_RESP"));
					} else {
						m.put("respLogin", resp);
					}
					String ondem = ServletTool.getParamValue(request, "ondem");
					if (!Tool.isEmpty(ondem)) {
						m.put("onDemand", ondem);
					}

					// Every group gets an entry, empty when nothing is checked; checked grant
					// letters are joined with semicolons, e.g. letters a and b checked give a;b
					// after the trailing semicolon is cut.
					Map<String, String> grp = new HashMap<String, String>();
					List<String> vgroup = DocTool.getAllGroups();
					for (int i = 0; i < vgroup.size(); i++) {
						char[] grants = Bookshelf.getGrants();
						String gname = vgroup.get(i);
						String gright = "";
						for (int j = 0; j < grants.length; j++) {
							// Checkbox names gg_ plus group plus letter match the ones displayForm
							// renders in its group table.
							if (ServletTool.getBooleanParamValue(request, "gg_" + gname + "_" + grants[j])) {
								gright += grants[j] + ";";
							}
						}
						if (gright.length() > 0) {
							gright = gright.substring(0, gright.length() - 1);
						}
						grp.put(gname, gright);
					}
					m.put("group", grp);
				}
			}

			if (!warn.isEmpty()) {
				m.raiseErrors(warn);
			}
		} catch (Exception e) {
			// An exception is logged and the message built so far is returned.
			AppLog.log("ECORED0001", this.getClass(), "validateForm", new String[] {"Service error"}, e, m_html.getGrant());
		}
		return m;
	}

	/**
	* Display document form
	* @param request Servlet request
	* @param step Upload step
	* @param obj Book shelf referenced object name
	* @param fld Book shelf referenced object field name
	* @param rowId Book shelf id referenced object
	* @param docId Document id
	* @param msg Message to display
	* @return HTML page to display
	*/
	public String displayForm(HttpServletRequest request,
			int step,
			String obj,
			String fld,
			String rowId,
			String docId,
			String msg) {
		// Hidden inputs are collected separately and written at the end, just before the form
		// closes.
		StringBuilder t = new StringBuilder();
		StringBuilder hiddens = new StringBuilder();

		// A message given by the caller, such as the upload size error, is shown above the form.
		if (!Tool.isEmpty(msg)) {
			t.append("<table><tr><td>"+m_html.warning(msg)+"</td></tr></table>");
		}

		try {
			// The bookshelf comes from the request, then from the document, then from the field
			// parameter of the request rather than the fld argument.
			String bookshelf = ServletTool.getParamValue(request, "bookshelf");

			if (Tool.isEmpty(bookshelf)) {
				bookshelf = DocTool.getBookshelfOfDocId(docId);
			}
			if (Tool.isEmpty(bookshelf)) {
				bookshelf = DocTool.getBookshelfOfField(ServletTool.getParamValue(request, "field"));
			}

			// ddb is null for a new document.
			DocumentDB ddb = DocTool.getDocument(m_html.getGrant(), docId, true, true);

			// use the document's own bookshelf when it differs
			Bookshelf b = DocTool.getBookshelf(bookshelf);
			// The document's own bookshelf is used for b when it differs, while the bookshelf
			// string keeps the requested name used for the context and indexing.
			if (ddb != null && ddb.getBookshelfName() != null && !ddb.getBookshelfName().equals(bookshelf)) {
				b = DocTool.getBookshelf(ddb.getBookshelfName());
			}
			List<String> warn = new ArrayList<String>();

			// Get grants
			boolean isIndexOn = (b != null && isIndexActive);
			// Metadata needs a bookshelf and indexing switched on; grants also need a granted
			// bookshelf and grant management switched on.
			boolean isGrantOn = (b != null && b.isGranted() && isGrantActive);

			// A new document with no metadata or grants to show goes straight to the plain upload
			// form (step 2).
			if (step == 0 && (Tool.isEmpty(docId) || docId.equals(ObjectField.DEFAULT_ROW_ID)) && !isIndexOn && !isGrantOn) {
				step = 2;
			}

			// Actions
			Message valid = null;
			// Step 1 is the upload post and step 4 the save post; both validate first.
			if (step == 1 || step == 4) {
				valid = validateForm(request, ddb, b, isIndexOn, isGrantOn);
				if (valid != null && !valid.isOk()) {
					warn = valid.getErrors();
				} else if (bookshelf != null && bookshelf.length() > 0) {
					// The context is updated only when validation passed and a bookshelf name is
					// known; empty lists or maps leave earlier values in place, and on-demand is
					// true only for 1.
					m_bookshelf_context = bookshelf;

					List<String> v = (ArrayList<String>)valid.get("values");
					if (v != null && !v.isEmpty()) {
						m_val_context = v;
					}

					String r = (String) valid.get("respLogin");
					if (r != null && r.length() > 0) {
						m_resp_context = r;
					}

					HashMap<String, String> h = (HashMap<String, String>)valid.get("group");
					if (h != null && !h.isEmpty()) {
						m_grp_context = h;
					}

					String o = (String)valid.get("onDemand");
					if (o != null) {
						m_ondemand_context = "1".equals(o);
					}
				}

				// Because && binds tighter, this covers step 1, or step 4 with no document;
				// without warnings a multipart post returns null so the upload runs, otherwise the
				// plain upload form is shown.
				if ((step == 1 || step == 4 && ddb == null) && warn.isEmpty()) {
					if (ServletFileUpload.isMultipartContent(request)) {
						return null;
					}
					step = 2;
				}
			}

			// Reaching here with step 4 and no warnings means the document exists, since the
			// branch above handled the case without one.
			if (step == 4 && warn.isEmpty()) {
				String err = null;
				try {
					if (isIndexOn) {
						// Metadata is indexed first, and grants are saved only if indexing
						// returned no error key.
						err = DocTool.createIndex(m_html.getGrant(), docId, ddb.getPath(), bookshelf, m_val_context);
					}
					if (err == null && isGrantOn) {
						err = DocTool.saveGrant(m_html.getGrant(), docId, m_resp_context, m_grp_context, m_ondemand_context);
					}
				} catch (Exception e) {
					AppLog.log("ECORED0001", this.getClass(), "displayForm", new String[] {"update doc fault"}, e, m_html.getGrant());
				}

				// Null tells display the save succeeded; an error key is translated into a warning
				// and the form is shown again.
				if (err == null) {
					return null;
				}
				warn.add(m_html.T(err));
			}

			// Get download and grant
			int[] grant = getDocGrant(docId);
			String lang = m_html.getGrant().getLang();
			boolean bExtern = (b != null && b.isStandalone());
			// The first view merges the upload field into the form unless the user may edit
			// metadata of a standalone bookshelf.
			boolean mergeUpload = (step == 0 && (grant[2] == 0 || !bExtern));

			// Display loading
			t.append("<div id=\"loading\" style=\"width: 100%; height: 100%; overflow: auto; z-index: 9990; display: none;\">");
			// The loading block stays hidden until the upload button hides the form and shows it.
			t.append("<table><tr><td>" + HTMLTool.getLoadingIcon() + "</td>");
			t.append("<td><div>" + Tool.toHTML(m_html.T("MSG_DOC_UPLOAD")));
			t.append("</div></td></tr></table></div>");

			// Form
			t.append("<div id=\"docform\">");
			String formName = "objectform";
			if (step == 2) {
				// The upload form needs the upload right; ACCESS_DENIED is returned as the page
				// otherwise.
				if (grant[1] == 0) {
					return "ACCESS_DENIED";
				}
				t.append(HTMLTool.openSimpleMultipartForm(formName, HTMLTool.getDocumentURL(null)));
				hiddens.append("<input name=\"action\" type=\"hidden\" value=\"\">");
				// The document id is posted with the upload so the multipart loop in display picks
				// it up.
				if (docId != null) {
					hiddens.append("<input type=\"hidden\" name=\"doc_id\" value=\"" + docId + "\">");
				}
				t.append("<table class=\"workform\">");

				t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + m_html.T("DOCUMENT") + "</div></td>");
				t.append("<td class=\"workfield\"><div class=\"workfield\"><input type=\"file\" size=\"50\" name=\"upfile\"></div></td></tr>");

				if (grant == null || grant[1] == 1) {
					t.append("<tr><td class=\"worksubmit\" colspan=\"2\">");
					t.append("<input type=\"submit\" class=\"button\" onclick=\"getField('action').value = 'upload';"
							+ " hideDiv('docform');"
							+ "showDiv('loading');"
							+ "\" value=\"" + m_html.T("UPLOAD") + "\">");
					t.append("</td></tr>");
				}
			} else if (mergeUpload) {
				if (grant[1] == 0) {
					return "ACCESS_DENIED";
				}
				t.append(HTMLTool.openSimpleMultipartForm(formName, HTMLTool.getDocumentURL(null)));
				hiddens.append("<input name=\"action\" type=\"hidden\" value=\"\">");
				// The arguments only decide whether each hidden field is written; the values come
				// from the stored object context.
				if (!Tool.isEmpty(obj)) {
					hiddens.append("<input type=\"hidden\" name=\"object\" value=\"" + m_object_context + "\">");
				}
				if (!Tool.isEmpty(fld)) {
					hiddens.append("<input type=\"hidden\" name=\"field\" value=\"" + m_field_context + "\">");
				}
				if (!Tool.isEmpty(rowId)) {
					hiddens.append("<input type=\"hidden\" name=\"row_id\" value=\"" + m_id_context + "\">");
				}
				if (!Tool.isEmpty(docId)) {
					hiddens.append("<input type=\"hidden\" name=\"doc_id\" value=\"" + docId + "\">");
				}

				t.append("<table class=\"workform\">");

				t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">" + m_html.T("DOCUMENT") + "</div></td>");
				t.append("<td class=\"workfield\"><div class=\"workfield\"><input type=\"file\" size=\"50\" name=\"upfile\"></div></td></tr>");

				if (grant == null || grant[1] == 1) {
					t.append("<tr><td class=\"worksubmit\" colspan=\"2\">");
					t.append("<input type=\"submit\" class=\"button\" onclick=\"getField('action').value = 'upload';"
							+ " hideDiv('docform');"
							+ "showDiv('loading');"
							+ "\" value=\"" + m_html.T("UPLOAD") + "\">");
					t.append("</td></tr>");
				}
			} else {
				// Without an upload field, the form is a plain POST.
				t.append(HTMLTool.openSimpleForm(formName, HTMLTool.getDocumentURL(null), "POST"));
				hiddens.append("<input name=\"action\" type=\"hidden\" value=\"\">");
				if (!Tool.isEmpty(obj)) {
					hiddens.append("<input type=\"hidden\" name=\"object\" value=\"" + m_object_context + "\">");
				}
				if (!Tool.isEmpty(fld)) {
					hiddens.append("<input type=\"hidden\" name=\"field\" value=\"" + m_field_context + "\">");
				}
				if (!Tool.isEmpty(rowId)) {
					hiddens.append("<input type=\"hidden\" name=\"row_id\" value=\"" + m_id_context + "\">");
				}
				if (!Tool.isEmpty(docId)) {
					hiddens.append("<input type=\"hidden\" name=\"doc_id\" value=\"" + docId + "\">");
				}
				t.append("<table class=\"workform\">");
			}

			// Warning
			if (warn != null && !warn.isEmpty()) {
				// Warnings force step 0 so the form is shown again with the entered values.
				step = 0;
				for (int i = 0; warn != null && i < warn.size(); i++) {
					t.append("<tr><td colspan=\"2\">" + m_html.warning(warn.get(i)) + "</td></tr>");
				}
			}

			// Get the information of the file
			if (step == 0 && ddb != null) {
				String url = "";
				// With a download grant, a one-time access is recorded first so the link below
				// passes the first level of controlRefFileAccess.
				if (grant[0] == 1) {
					DocumentDB.addAccess(m_html.getGrant(), docId);
					// The link carries the stored context, or _docextern when there is none, plus
					// the document id.
					url = "<a href=\"" + HTMLTool.getDocumentURL((m_object_context != null ? "object=" + m_object_context : "object=_docextern")
							+ (m_field_context != null ? "&field=" + m_field_context : "")
							+ (m_input_context != null ? "&input=" + m_input_context : "")
							+ (m_id_context != null ? "&row_id=" + m_id_context : "")
							+ "&doc_id=" + docId) + "\" target=\"_blank\"><img class=\"icon\" src=\"" + HTMLTool.getIconURL(m_html.getGrant(), "download") + "\"/></a>";
				} else if (grant[0] == 2) {
					// With only an on-demand grant, the icon opens the request dialog instead.
					url = "<a href=\"" + HTMLTool.getDocumentURL("action=ondemand&doc_id=" + docId) + "\" target=\"_blank\"><img class=\"icon\" src=\"" + HTMLTool.getIconURL(m_html.getGrant(), "book_ondemand") + "\"/></a>";
				}

				t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">");
				t.append(m_html.T("DOC_INFO") + "</div></td>");
				t.append("<td class=\"workfield\"><div class=\"workfield\">");
				t.append(Tool.toHTML(ddb.getName()) + "&nbsp;" + url + "<br/><br/>");
				t.append(Tool.toHTML(ddb.getMIME()) + "<br/>");
				// Size is shown in whole kilobytes, as in the on-demand dialog.
				t.append(Tool.toHTML("" + (ddb.getSize() / 1024) + "ko") + "</div></td></tr>");
			}

			// Select the bookshelf
			if (step == 5) {
				t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">");
				t.append(m_html.T("BOOKSHELF"));
				t.append("</div></td><td class=\"workfield\"><div class=\"workfield\">");
				t.append("<select name=\"bookshelf\">");

				Map<String, Bookshelf> h = DocTool.getExternalBookshelfs();
				if (Tool.isEmpty(h)) {
					// With no external bookshelf, null is returned and no form is shown.
					return null;
				}

				for (Map.Entry<String, Bookshelf> entry : h.entrySet()) {
					Bookshelf bd = entry.getValue();
					t.append("<option value=\"" + bd.getName() + "\">");
					t.append(Tool.toHTML(bd.getDisplay(lang)));
					t.append("</option>");
				}

				t.append("</select></div></td></tr>");

				// Submit
				t.append("<tr><td colspan=\"2\">");
				t.append("<input type=\"submit\" class=\"button\" value=\"" + m_html.T("UPLOAD") + "\" onclick=\"getField('action').value = 'form';\">");
				t.append("</td></tr></table>");
				t.append(hiddens);
				t.append(HTMLTool.closeForm(formName));
				// This step closes its own table and form and returns early, skipping the grant
				// and button sections.
				return HTMLTool.border(t.toString(), null, null, null);
			}

			// View
			if (step == 0 && isIndexOn) {
				// The bookshelf name is posted back so validation and indexing use the same
				// bookshelf.
				hiddens.append("<input type=\"hidden\" name=\"bookshelf\" value=\"" + b.getName() + "\">");
				t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">");
				t.append(m_html.T("BOOKSHELF"));
				t.append("</div></td>");
				t.append("<td class=\"workfield\"><div class=\"workfield\">");
				t.append(Tool.toHTML(b.getDisplay(lang)));
				t.append("</div></td></tr>");

				List<ObjectField> list = b.getFields(m_html.getGrant());
				for (int i = 0; list != null && i < list.size(); i++) {
					ObjectField f = list.get(i);
					String disp = f.getDisplay();
					t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname" + (f.isRequired() ? " workrequired" : "") + "\">" + disp + "</div></td>");

					String val = null;
					try {
						// A field's value comes from the request, then from the stored document,
						// then from the context value at the same index when an object context is
						// set.
						val = request != null ? ServletTool.getParamValue(request, f.getName()) : null;
						if (Tool.isEmpty(val)) {
							val = (ddb != null ? ddb.getFields().get(f.getName()) : null);
						}
						if (Tool.isEmpty(val)) {
							val = (m_object_context != null ? m_val_context.get(i) : null);
						}
						if (val == null) {
							val = "";
						}
					} catch (Exception e) {
						// Any lookup error, such as a missing index in the context list, leaves
						// the value empty.
						val = "";
					}

					String re = null;
					if (f.getType() == ObjectField.TYPE_REGEXP || f.getType() == ObjectField.TYPE_EMAIL || f.getType() == ObjectField.TYPE_PHONENUM || f.getType() == ObjectField.TYPE_COLOR) {
						// The pattern is wrapped in slashes so it can be written into the onchange
						// script as a regular expression literal.
						re = "/" + f.getRegExp() + "/";
					}
					switch (f.getType()) {
					case ObjectField.TYPE_FLOAT:
					case ObjectField.TYPE_BIGDECIMAL:
						// Decimal values are formatted for display and then fall through to the
						// default case, which has no break before it.
						val = m_html.getGrant().toFormattedFloat(val, 100, 2);
					default :
						// Fields are editable only with the modify right on a standalone
						// bookshelf; otherwise the text is shown and a hidden input posts the
						// value back unchanged on save.
						if (grant[2] == 1 && bExtern) {
							t.append("<td class=\"workfield\"><div class=\"workfield\">");
							t.append("<input class=\"normal\" type=\"text\" name=\""+ f.getName() + "\" size=\"50\" value=\""+val+"\">");
							t.append("</div></td>");
						} else {
							t.append("<td class=\"workfield\"><div class=\"workfield\">" + Tool.toHTML(val) + "</div></td>");
							hiddens.append("<input type=\"hidden\" name=\"" + f.getName() + "\" value=\"" + val + "\">");
						}
						break;
					case ObjectField.TYPE_DATE :
						// Dates are shown in the grant's format; validField checks edits in the
						// browser with the given error key.
						String dt = m_html.getGrant().toFormattedDate(val);
						if (grant[2] == 1 && bExtern) {
							String msgerr = "ERR_DATE:" + Tool.toJS(disp);
							t.append("<td class=\"workfield\"><div class=\"workfield\">");
							t.append("<input class=\"normal\" type=\"text\" name=\""+ f.getName() + "\""
									+ " size=\"10\" value=\"" + dt + "\" placeholder=\"" + m_html.getGrant().getDateFormat() + "\" "
									+ "onchange=\"validField("+f.getType()+",this,null,'" + msgerr + "',"+f.isRequired()+");\">");
							t.append("&nbsp;<a href=\"javascript:new Lanvono.Calendar('" + formName + "', '" + f.getName() + "', 'cal', false).display();\">");
							t.append("<img class=\"icon\" id=\"" + HTMLTool.getFormButtonId(formName, f.getName()) + "\" src=\"" + HTMLTool.getIconURL(m_html.getGrant(), "cal") + "\"></a>");
							t.append("</div></td>");
						} else {
							t.append("<td class=\"workfield\"><div class=\"workfield\">" + dt + "</div></td>");
							hiddens.append("<input type=\"hidden\" name=\"" + f.getName() + "\" value=\"" + dt + "\">");
						}
						break;
					case ObjectField.TYPE_DATETIME :
						dt = m_html.getGrant().toFormattedDatetime(val);
						if (grant[2] == 1 && bExtern) {
							String msgerr = "ERR_DATETIME:" + Tool.toJS(disp);
							t.append("<td class=\"workfield\"><div class=\"workfield\">");
							t.append("<input class=\"normal\" type=\"text\" name=\""+ f.getName() + "\" size=\"19\""
									+" value=\"" + dt+ "\"  title=\""+m_html.getGrant().getDateFormat()+" hh:mm:ss\" "
									+ "onchange=\"validField("+f.getType()+",this,null,'" + msgerr + "',"+f.isRequired()+");\">");
							t.append("&nbsp;<a href=\"javascript:new Lanvono.Calendar('" + formName + "', '" + f.getName() + "', 'cal', true).display();\">");
							t.append("<img class=\"icon\" id=\"" + HTMLTool.getFormButtonId(formName, f.getName()) + "\" src=\"" + HTMLTool.getIconURL(m_html.getGrant(), "cal") + "\"></a>");
							t.append("</div></td>");
						} else {
							t.append("<td class=\"workfield\"><div class=\"workfield\">" + dt + "</div></td>");
							hiddens.append("<input type=\"hidden\" name=\"" + f.getName() + "\" value=\"" + dt + "\">");
						}
						break;
					case ObjectField.TYPE_TIME:
						dt = m_html.getGrant().toFormattedTime(val);
						if (grant[2] == 1 && bExtern) {
							String msgerr = "ERR_TIME:" + Tool.toJS(disp);
							t.append("<td class=\"workfield\"><div class=\"workfield\">");
							t.append("<input class=\"normal\" type=\"text\" name=\""+ f.getName() + "\" size=\"8\""
									+" value=\"" + dt+ "\"  title=\"hh:mm:ss\" "
									+ "onchange=\"validField("+f.getType()+",this,null,'" + msgerr + "',"+f.isRequired()+");\">");	
							t.append("</div></td>");
						} else {
							t.append("<td class=\"workfield\"><div class=\"workfield\">" + dt+ "</div></td>");
							hiddens.append("<input type=\"hidden\" name=\"" + f.getName() + "\" value=\"" + dt + "\">");
						}
						break;
					case ObjectField.TYPE_ENUM :
						if (grant[2] == 1 && bExtern) {
							t.append("<td class=\"workfield\">"
									+ "<div class=\"workfield\">"
									+ "<select class=\"normal\" name="+f.getName()+">");
							if (!f.isRequired()) {
								t.append("<option value=\"\">&nbsp;</option>");
							}
							for (int j = 0; j < f.getList().getCodes(true).length; j++) {
								String ec = f.getList().getCode(j);
								String ev = f.getList().getValue(j);
								t.append("<option value=\"" + ec + "\" " + (ec.equals(val) ? "selected" : "") + ">" + Tool.toHTML(ev) + "</option>");
							}
							t.append("</select></div></td>");
						} else {
							// A read-only enum shows the label of the matching code; an empty
							// value shows a blank cell, and a value matching no code adds no cell.
							if (val.length() == 0) {
								t.append("<td class=\"workfield\"><div class=\"workfield\">&nbsp;</div></td>");
								hiddens.append("<input type=\"hidden\" name=\"" + f.getName() + "\" value=\"\">");
							}
							for (int j = 0; j < f.getList().getCodes(true).length; j++) {
								String ec = f.getList().getCode(j);
								String ev = f.getList().getValue(j);
								if (ec.equals(val)) {
									t.append("<td class=\"workfield\"><div class=\"workfield\">" + Tool.toHTML(ev) + "</div></td>");
									hiddens.append("<input type=\"hidden\" name=\""+ f.getName() + "\" value=\"" + val + "\">");
								}
							}
						}
						break; 
					case ObjectField.TYPE_EMAIL:
					case ObjectField.TYPE_REGEXP:
					case ObjectField.TYPE_PHONENUM:
					case ObjectField.TYPE_COLOR:
					case ObjectField.TYPE_GEOCOORDS:
						if (grant[2] == 1 && bExtern) {
							// The pattern built above is passed to validField; for geographic
							// coordinates it stays null and is written into the script as null.
							String msgerr = "ERR_REGEXP:" + Tool.toJS(f.getRegExpMsg());
							t.append("<td class=\"workfield\"><div class=\"workfield\">");
							t.append("<input class=\"normal\" type=\"text\" name=\""+ f.getName() + "\" size=\"50\" value=\""+val+"\" "
									+ "onchange=\"validField("+f.getType()+",this,"+ re + ",'" + msgerr + "',"+f.isRequired()+");\">");
							t.append("</div></td>");
						} else {
							t.append("<td class=\"workfield\"><div class=\"workfield\">" + Tool.toHTML(val) + "</div></td>");
							hiddens.append("<input type=\"hidden\" name=\"" + f.getName() + "\" value=\"" + val + "\">");
						}
						break;
					}
					t.append("</tr>");
				}
			}

			// Grant
			if (step == 0 && isGrantOn) {
				// The responsible comes from the request, then the document, then the current
				// user's login.
				String resp = request != null ? ServletTool.getParamValue(request, "ondemand.usr_login") : null;
				if (Tool.isEmpty(resp) && ddb != null) {
					resp = ddb.getRespLogin();
				}
				if (Tool.isEmpty(resp)) {
					resp = m_html.getGrant().getLogin();
				}
				// With the manage right, the login is read-only but can be replaced through the
				// user picker, which fills the ondemand fields.
				if (grant[3] == 1) {
					t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname workrequired\">");
					t.append(m_html.T("DOC_RESP") + "</div></td>");
					t.append("<td class=\"workfield\"><div class=\"workfield\">");
					hiddens.append("<input type=\"hidden\" name=\"ondemand\">");
					t.append("<input class=\"readonly\" readonly type=\"text\" name=\"ondemand.usr_login\" size=\"30\" value=\"" + Tool.toHTML(resp) + "\">");
					t.append("&nbsp;" + m_html.selectPopupButton(m_html.getGrant(), "User", formName, null, "form=" + formName + "&dst=ondemand;ondemand.usr_login", 0));
					t.append("</div></td></tr>");
				} else {
					t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">");
					t.append(m_html.T("DOC_RESP") + "</div></td>");
					t.append("<td class=\"workfield\"><div class=\"workfield\">" + Tool.toHTML(resp) + "</div></td></tr>");
					hiddens.append("<input type=\"hidden\" name=\"ondemand\">");
					hiddens.append("<input type=\"hidden\" name=\"ondemand.usr_login\" value=\"" + Tool.toHTML(resp) + "\">");
				}

				// The on-demand flag comes from the request, then the document, and defaults to 0.
				String ondem = request != null ? ServletTool.getParamValue(request, "ondem") : null;
				if (Tool.isEmpty(ondem) && ddb != null) {
					ondem = ddb.isOnDemand() ? "1" : "0";
				}
				if (Tool.isEmpty(ondem)) {
					ondem = "0";
				}
				if (grant[3] == 1) {
					t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">");
					t.append(m_html.T("DOC_ONDEMAND") + "</div></td>");
					t.append("<td class=\"workfield\"><div class=\"workfield\">");
					t.append("<input type=\"radio\" name=\"ondem\" value=\"1\"" + ("1".equals(ondem) ? " checked=\"checked\"" : "") + "/>&nbsp;" + m_html.YES);
					t.append("&nbsp;");
					t.append("<input type=\"radio\" name=\"ondem\" value=\"0\"" + ("0".equals(ondem) ? " checked=\"checked\"" : "") + "/>&nbsp;" + m_html.NO);
					t.append("</div></td></tr>");
				} else {
					t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">");
					t.append(m_html.T("DOC_ONDEMAND") + "</div></td>");
					t.append("<td class=\"workfield\"><div class=\"workfield\">" + ("1".equals(ondem) ? m_html.YES : m_html.NO) + "</div></td></tr>");
					hiddens.append("<input type=\"hidden\" name=\"ondem\" value=\"" + ondem + "\">");
				}

				List<String> vgroup = DocTool.getAllGroups();
				t.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">");
				t.append(m_html.T("DOC_GROUP") + "</div></td>");
				t.append("<td class=\"workfield\"><div class=\"workfield\"><table>");

				for (int i = 0; i < vgroup.size(); i++) {
					String gname = vgroup.get(i);
					t.append("<tr><td width=\"10%\" class=\"workfield\"><div class=\"workfield\">" + gname + "</div></td>");
					t.append("<td width=\"90%\" nowrap><div>");

					boolean empty = true;
					char[] grants = Bookshelf.getGrants();
					for (int j = 0; j < grants.length; j++) {
						String pname = "gg_" + gname + "_" + grants[j];
						// A checkbox is checked when the request holds 1 for it, or, with no
						// request value, when the document already grants that letter to the
						// group.
						String d = ServletTool.getParamValue(request, pname);
						String sel = "";
						if (!Tool.isEmpty(d)) {
							sel = ("1".equals(d) ? " checked=\"checked\"" : "");
						} else if (ddb != null) {
							sel = ddb.isGroupGrant(gname, grants[j]) ? " checked=\"checked\"" : "";
						}
						// With the manage right every letter gets a checkbox; otherwise only
						// granted letters are listed and posted back as hidden 1 values.
						if (grant[3] == 1) {
							empty = false;
							t.append("<input type=\"checkbox\" name=\"" + pname + "\" value=\"1\" " + sel + "/>&nbsp;");
							t.append(m_html.T("DOC_GRANT_" + grants[j]) + "&nbsp;");
						} else if (sel.length() > 0) {
							empty = false;
							hiddens.append("<input type=\"hidden\" name=\""+pname+"\" value=\"1\">");
							t.append(m_html.T("DOC_GRANT_" + grants[j]) + "&nbsp;");
						}
					}
					// A dash marks a group with no letter shown.
					if (empty) {
						t.append("&nbsp;-");
					}

					t.append("</div></td></tr>");
				}
				t.append("</table></div></td></tr>");
			}

			// Delete doc
			if (step == 3 && ddb != null) {
				// Delete uses the document's own bookshelf and path; null means deleted and
				// display then clears the opener's field.
				String err = DocTool.delete(m_html.getGrant(), docId, ddb.getBookshelfName(), ddb.getPath());
				if (err == null) {
					return null;
				}
				// A failed delete adds an error row and shows the form again.
				t.append("<tr><td colspan=\"2\">" + m_html.error("ERR_DEL") + "</td></tr>");
			}

			t.append("<tr><td class=\"worksubmit\" colspan=\"2\">");
			// Save appears only with the modify right and not on either upload form.
			if (grant[2] == 1 && step != 2 && !mergeUpload) {
				t.append("&nbsp<input type=\"button\" class=\"button\" value=\"" + m_html.T("SAVE") + "\" onclick=\"getField('action').value = 'save'; $('#f_" + formName + "')[0].submit();\">");
			}
			// The main object is read to learn whether the document field is required.
			ObjectDB o = (obj != null ? m_html.getGrant().getMainObject(obj) : null);
			// Delete appears for an existing document with the delete right, outside the plain
			// upload form, and only when the field is not required or no object and field are
			// known.
			if (ddb != null && grant[4] == 1 && step != 2 && (o == null || Tool.isEmpty(fld) || !o.getInput(fld).isRequired())) {
				t.append("&nbsp<input type=\"button\" class=\"button\" ");
				t.append("onclick=\"Lanvono.UI.okCancelDialog(Lanvono.Tools.T('CONFIRM_DEL'), function() { getField('action').value = 'delete'; $('#f_" + formName + "')[0].submit(); });\" ");
				t.append("value=\"" + m_html.T("DELETE") + "\">");
			}
			// Close posts the close action, which answers with a script that closes the window.
			t.append("&nbsp;<input type=\"button\" class=\"button\" value=\"" + m_html.T("CLOSE") + "\" ");
			t.append("onclick=\"getField('action').value = 'close'; $('#f_" + formName + "')[0].submit();\">");
			t.append("</td></tr></table>");

			// Hidden inputs go inside the form so they are posted with it.
			t.append(hiddens);
			t.append("</form>");
			t.append("</div>");
		} catch (Exception e) {
			// Any failure gives an empty page after logging.
			AppLog.log("ECORED0001", this.getClass(), "displayForm", new String[] {"Service error"}, e, m_html.getGrant());
			return "";
		}
		return HTMLTool.border(t.toString(), null, null, null);
	}

	/**
	* Upload file
	* @param g Current grant
	* @param doc_id Document id
	* @param path File path
	* @param data File data
	* @param vers Versioning flag
	* @return Message error
	*/
	public Message upload(Grant g, String doc_id, String path, byte[] data, boolean vers) {
		Message m = null;
		try {
			// Every context field filled by setObjectContext and displayForm is passed along, so
			// the upload is tied to that object, row, bookshelf, metadata and grants.
			m = DocTool.upload(g,
					doc_id,
					path,
					data,
					null,
					null,
					vers,
					m_object_context,
					m_field_context,
					m_id_context,
					m_bookshelf_context,
					m_val_context,
					m_resp_context,
					m_grp_context,
					m_ondemand_context);
		} catch (Exception e) {
			// A failure is logged and null returned, which toUpload turns into an empty script.
			AppLog.log("ECORED0001", this.getClass(), "upload", new String[] {"Upload problem"}, e);
		}
		return m;
	}

	/**
	* Process document upload
	* @param doc_id Document id
	* @param path File path
	* @param data File data
	* @param vers Versioning flag
	* @return HTML page to display
	*/
	private String toUpload(String doc_id, String path, byte[] data, boolean vers) {
		StringBuilder t = new StringBuilder();
		Message m = upload(m_html.getGrant(), doc_id, path, data, vers);
		t.append("<script type=\"text/javascript\">");
		// On success the new id and file name come from the message.
		if (m != null && m.isOk()) {
			doc_id = (String)m.get("docId");
			if (doc_id != null) {
				String name = (String)m.get("name");
				// The opener is updated only when the popup came from an input field; a one-time
				// access is recorded first so the preview URL below passes controlRefFileAccess.
				if (m_input_context != null) {
					DocumentDB.addAccess(m_html.getGrant(), doc_id);
					t.append("try {");
					t.append("window.opener.fieldChanged(\"" + m_input_context + "\", \"" + m_object_context + "\");");
					t.append("window.opener.getField(\"" + m_input_context + "\").value = \"" + doc_id + "\";");
					t.append("window.opener.getField(\"file_" + m_input_context + "\").value = \"" + Tool.toJS(name) + "\";");
					t.append("var i = window.opener.document.getElementById(\""+HTMLTool.getFormInputId("objectform", "img_" + m_input_context)+"\");");
					t.append("if (i && i.src) {");
					t.append("i.title = \"" + Tool.toJS(name) + "\";");
					// The preview is asked for inline, and the random refreshimg value makes the
					// browser fetch the new image.
					t.append("i.src = \"" + HTMLTool.getDocumentURL("object=" + m_object_context + "&field=" + m_field_context + "&row_id=" + m_id_context + "&doc_id=" + doc_id) + "&cdisp=inline&refreshimg=\" + Math.random(); }");
					t.append("} catch(err) {}");
					t.append("window.close();");
				}
			}
		} else if (m != null) {
			// A failure shows the translated error, then closes the popup; a null message gives an
			// empty script.
			t.append("Lanvono.UI.okDialog('" + Tool.toJS(m_html.T(m.getError())) + "', function() { window.close(); });");
		}
		t.append("</script>");
		return t.toString();
	}

	/**
	* Get MIME type
	* @deprecated
	* @param ext extension
	* @return type
	*/
	@Deprecated
	public String getMime(String ext) {
		// Kept as an alias that delegates to getMIMEType.
		return getMIMEType(ext);
	}

	/**
	 * Get MIME type
	 * @param ext extension
	 * @return type
	 */
	public String getMIMEType(String ext) {
		// The lookup is done by DocTool from the extension.
		return DocTool.getMIMEType(ext);
	}

	/**
	* Get if document can be open or download
	* @param docId Document id
	* @return 1 if can, 2 if has on-demand and 0 if none
	*/
	public int canDownload(String docId) {
		// Returns slot 0 of getDocGrant: 1 for full download, 2 for on-demand only, 0 for none.
		return getDocGrant(docId)[0];
	}

	/**
	* Get document grant
	* @param docId id of current field
	* @param grant char which is the actual grant to extract : <BR>
	* 'U' : Upload file<BR>
	* 'M' : Modify metadata<BR>
	* 'G' : Manage grant<BR>
	* 'S' : Sub-type can be deleted<BR>
	* 'D' : Download<BR>
	* @return int grant value : 0 if nothing; 1 if this grant is true
	*/
	public int getDocGrant(String docId, char grant) {
		// Each letter maps to one slot, e.g. M reads slot 2; a null array or an unknown letter
		// gives 0.
		int i[] = getDocGrant(docId);
		if (i == null) {
			return 0;
		}
		switch (grant) {
		case 'D' :
			return i[0];
		case 'U' :
			return i[1];
		case 'M' :
			return i[2];
		case 'G' :
			return i[3];
		case 'S' :
			return i[4];
		}
		return 0;
	}

	/**
	* Get document grant
	* @param docId id of current field
	* @return int grant value : 0 if nothing; 1 if this grant is true
	* [0] Download<BR>
	* [1] Upload file<BR>
	* [2] Modify metadata<BR>
	* [3] Manage grant<BR>
	* [4] Sub-type can be deleted<BR>
	*/
	public int[] getDocGrant(String docId) {
		int[] i = null;
		try {
			// DocTool computes the five slots for the current grant; an exception is logged and
			// null returned.
			i = DocTool.getDocGrant(m_html.getGrant(), docId);
		} catch (Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "getDocGrant", new String[] {"Doc problem"}, e, m_html.getGrant());
		}
		return i;
	}

	/**
	 * Document form information URL for an object field
	 * @param obj Object
	 * @param field Field
	 * @param controlled Controlled flag
	 * @return Document URL
	 */
	public static String getDocumentURL(ObjectDB obj, ObjectField field, boolean controlled) {
		if (controlled) {
			// A controlled link records a one-time access for the field's current document id, so
			// opening it passes the first level of controlRefFileAccess.
			DocumentDB.addAccess(obj.getGrant(), field.getValue());
		}
		// The last argument is false here and true in getThumbnailURL, which is how the two URLs
		// differ.
		return DocTool.getURL(obj, field, false, false);
	}

	/**
	 * Document thumbnail URL for an object field
	 * @param obj Object
	 * @param field Field
	 * @param controlled Controlled flag
	 * @return Document URL
	 */
	public static String getThumbnailURL(ObjectDB obj, ObjectField field, boolean controlled) {
		if (controlled) {
			// Same one-time access rule as getDocumentURL, for the thumbnail link.
			DocumentDB.addAccess(obj.getGrant(), field.getValue());
		}
		return DocTool.getURL(obj, field, false, true);
	}

}
