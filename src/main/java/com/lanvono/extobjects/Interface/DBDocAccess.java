/*
 * Lets users browse the grant's documents directory and download its files; members of the admin
 * group can also choose a directory by path and upload files into it. The dir parameter is
 * resolved against the canonical documents root and falls back to the root when it points outside
 * it. The relative path rdir then drives the form, the navigation links and the download links. A
 * download request returns the file content directly with an attachment disposition instead of the
 * page.
 */
package com.lanvono.extobjects.Interface;

import com.lanvono.util.ExternalObject;
import com.lanvono.util.Globals;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.util.tools.Parameters;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * External object to browse, upload and download files of the documents directory.
 */
public class DBDocAccess extends ExternalObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String display(Parameters params) {
		StringBuilder html = new StringBuilder();

		try {
			boolean admin = getGrant().hasResponsibility(Globals.getAdminGroup());
			String dbdoc = new File(getGrant().getDocDir()).getCanonicalPath();
			// dir is relative to the root. Canonical paths resolve ".." and links, so the prefix
			// test below compares real locations.
			File dir = new File(dbdoc + "/" + params.getParameter("dir", "").trim());
			String adir = dir.getCanonicalPath();
			if (!adir.equals(dbdoc) && !adir.startsWith(dbdoc + File.separator)) { // Directory navigation beyond authorized is forbidden
				dir = new File(dbdoc);
				adir = dir.getCanonicalPath();
			}
			// This is the relative path shown and linked: with root /data/docs and adir
			// /data/docs/img/a, rdir is img/a, and the root itself gives an empty string.
			String rdir = adir.length() == dbdoc.length() ? "" : adir.substring(dbdoc.length() + 1);

			// Upload
			Parameters.DocParam doc = params.getDocument("uploadfile");
			if (admin && doc != null && !Tool.isEmpty(doc.path) && dir.isDirectory()) {
				try {
					// Only the last name component of the uploaded path is kept, and any existing
					// file with that name is replaced.
					File f = new File(adir + "/" + (new File(doc.path)).getName());
					if (f.exists()) f.delete();
					// Uploaded content arrives either in memory as data or in a temporary file,
					// which is copied and then deleted.
					if (doc.data != null) {
						FileOutputStream fos = new FileOutputStream(f);
						fos.write(doc.data);
						fos.flush();
						fos.close();
					} else if(doc.tmpFile != null) {
						FileTool.copyFile(doc.tmpFile, f, true);
						doc.tmpFile.delete();
					}
					html.append("<div class=\"workfield\">File " + f.getName() + " uploaded</div>");
				} catch (Exception e) {
					html.append("<div class=\"workfield\"><b>Upload file error</b>: " + e.getMessage() + "</div>");
				}
			}

			// Download
			String file = params.getParameter("file", "").trim();
			if (!Tool.isEmpty(file)) {
				File f = new File(adir + "/" + file);
				// Only files inside the documents directory can be downloaded
				if (f.exists() && f.canRead() && f.getCanonicalPath().startsWith(dbdoc + File.separator)) {
					try {
						// The extension is the text after the last dot, so "report.pdf" gives pdf,
						// and a name without a dot is passed whole. Returning here sends the file
						// in place of the page; a read failure falls through to the page with an
						// error line.
						String ext = file.substring(file.lastIndexOf('.') + 1);
						setMIMEType(DocTool.getMIMEType(ext));
						setContentDisposition("attachment", f.getName());
						return FileTool.readFile(f.getPath());
					} catch (Exception e) {
						html.append("<div class=\"workfield\"><b>Download file error</b>: " + e.getMessage() + "</div>");
					}
				}
			}

			if (admin) { // Simple display form
				String form = "fbform";
				int tab = 1;
				// The multipart form posts to the current location, so dir and uploadfile reach
				// this same display call.
				html.append(HTMLTool.openSimpleMultipartForm(form, params.getLocation()));
				html.append("<table class=\"workform\" style=\"width: 100%;\">");
				html.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname workrequired\">Directory</div></td>");
				html.append("<td class=\"workfield\"><div class=\"workfield\">");
				html.append(HTMLTool.textInput(form, "dir", 100, Tool.toHTML(rdir), tab++) + "<br/>");
				html.append("</div></td></tr>");
				html.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\">Upload file</div></td>");
				html.append("<td class=\"workfield\"><div class=\"workfield\">");
				html.append(HTMLTool.fileInput(form, "uploadfile", 80, tab++) + "<br/>");
				html.append("</div></td></tr>");
				html.append("<tr><td class=\"worksubmit\" colspan=\"2\">");
				html.append(HTMLTool.submit(form, "ok", getGrant().T("OK"), null, null, tab++));
				html.append("</td></tr></table>");
				html.append(HTMLTool.closeForm(form, "dir", "ok"));
			}

			if (dir.isDirectory()) {
				html.append("<table class=\"workform\" style=\"width: 100%;\">");
				
				// Get parent
				if (rdir.length() != 0) {
					File parent = dir.getParentFile();
					if (parent != null && parent.canRead()) {
						String icon = HTMLTool.getIconURL(getGrant(), "folder");
						// The parent link appends /.. to rdir and the next request canonicalizes
						// it back to the parent, so the link is offered only below the root.
						String url = HTTPTool.append(params.getLocation(), "dir=" + Tool.toHTTP(rdir + "/..")); 
						html.append("<tr><td class=\"workfieldname\"><div class=\"workfieldname\"><img class=\"icon\" src=\"" + icon + "\"></div></td>");
						html.append("<td class=\"workfield\" colspan=\"2\"><div class=\"workfield\">");
						html.append("<a href=\"" + url + "\">..</a>");
						html.append("</div></td></tr>");
					}
				}
	
				// We sort the list without case sensitivity
				String[] list = dir.list();
				Arrays.sort(list, new Comparator<String>() {
					public int compare(String s1, String s2) {
						return s1.toLowerCase().compareTo(s2.toLowerCase());
					}
				});
	
				// Parse elements of the list and adding links as necessary
				SimpleDateFormat sdf = Tool.getDatetimeFormat();
				for (int i = 0; i < list.length; i++) {
					File f = new File(adir + "/" + list[i]);
					String lastmod = sdf.format(new Date(f.lastModified()));
					// Unreadable entries, and entries that are neither directories nor files, are
					// left out of the listing.
					if (f.canRead() && f.isDirectory()) {
						String icon = HTMLTool.getIconURL(getGrant(), "folder");
						String url = HTTPTool.append(params.getLocation(), "dir=" + Tool.toHTTP((rdir.length() == 0 ? "" : rdir + "/") + f.getName()));
						html.append("<tr>");
						html.append("<td class=\"workfieldname\"><div class=\"workfieldname\"><img class=\"icon\" src=\"" + icon + "\"></div></td>");
						html.append("<td class=\"workfield\"><div class=\"workfield\"><a href=\"" + url + "\">" + Tool.toHTML(list[i]) + "</a></div></td>");
						html.append("<td class=\"workfield\"><div class=\"workfield\">" + lastmod + "</div></td>");
						html.append("</tr>");
					} else if (f.canRead() && f.isFile()) {
						String icon = HTMLTool.getIconURL(getGrant(), "document");
						// File links carry the bare name plus the current rdir, which matches how
						// the download branch rebuilds the path.
						String url = HTTPTool.append(params.getLocation(), "file=" + Tool.toHTTP(f.getName()) + "&dir=" + Tool.toHTTP(rdir));
						html.append("<tr>");
						html.append("<td class=\"workfieldname\"><div class=\"workfieldname\"><img class=\"icon\" src=\"" + icon + "\"></div></td>");
						html.append("<td class=\"workfield\"><div class=\"workfield\"><a href=\"" + url + "\">" + Tool.toHTML(list[i]) + "</a></div></td>");
						html.append("<td class=\"workfield\"><div class=\"workfield\">" + lastmod + "</div></td>");
						html.append("</tr>");
					}
				}
				html.append("</table>");
			}
		} catch (Exception e) {
			// Any failure outside the upload and download handlers discards everything built so
			// far and shows only the error message.
			html = new StringBuilder("Error: "+e.getMessage());
		}

		return HTMLTool.border(html.toString());
	}
}
