/*
 * Produces printed output for an object from its print templates and sends it on the servlet
 * response. print() checks access, loads the object and chooses a path. A request with a row id
 * prints one record. A request without one prints the current list, or, with "all", one file per
 * row bundled into a ZIP. getTemplates runs first on every path and sets the shared template
 * field. When several templates fit and none is named, it streams a choice form instead. The
 * streamStarted flag records whether output has begun, so that printError writes its message only
 * to a response that is still untouched.
 */
package com.lanvono.webapp;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.ZIPTool;
import com.lanvono.webapp.tools.ServletTool;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Object printing page
 */
public class ObjectPrint implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Request, response and writer are set per print call and are not serialized.
	 */
	private transient HttpServletRequest request;
	private transient HttpServletResponse response;
	private transient PrintWriter out;
	/**
	 * Set by every streaming method before it writes. printError checks it so an error message is
	 * not appended to a response already under way.
	 */
	private boolean streamStarted = false;
	protected HTMLPage m_html;
	protected Grant m_grant;
	private String objName;
	private String objInstName;
	private ObjectDB mainObject;
	private String templateName;
	/**
	 * Chosen by getTemplates. The fill steps read it afterwards, and so does the printed hook in
	 * print().
	 */
	private PrintTemplate template;
	
	/**
	 * Initialize with the page
	 */
	public void init(HTMLPage p) {
		m_html=p;
		m_grant=p.getGrant();
	}

	/**
	 * Writes one generated result under storeDir and returns its absolute path for the ZIP list.
	 * The template file name is run through prepareExpression with quotes removed. When that
	 * leaves the name unchanged, "_"+rowId is inserted before the extension so each row gets its
	 * own file, e.g. "Report.PDF" with row 42 becomes "Report_42.pdf".
	 */
	private String storeResult(String rowId, Object templateres, String storeDir) throws Exception {
		String n = mainObject.prepareExpression(template.getFilename(),null,true,false).replaceAll("\"", "");
		// The name must contain a '.', since both substrings split on its last dot; the extension
		// is lower-cased.
		File file = new File(storeDir + "/" + n.substring(0, n.lastIndexOf('.'))
				              + (n.equals(template.getFilename()) ? ("_"+rowId) : "") + "." + n.substring(n.lastIndexOf('.') + 1).toLowerCase());
		FileTool.writeFile(file, Tool.toByteArray(templateres));
		AppLog.info(this.getClass(), "storeResult", "File [" + file.getAbsolutePath() + "] generated", null);
		return file.getAbsolutePath();
	}

	/**
	 * Sends the raw result bytes with the template's MIME type and the platform encoding.
	 */
	private void streamResult(Object templateres) throws IOException {
		streamStarted = true;
		String mime = template.getMIMEType();
		// Resets the response first, so nothing written earlier goes out ahead of the binary data.
		ServletTool.reset(response,false);
		ServletTool.setHTTPHeaders(request, response,mime+"; charset="+Globals.getPlatformEncoding(),0);
		byte[] data = Tool.toByteArray(templateres);
		boolean html = mime.startsWith("text/html");
		boolean pdf = mime.startsWith("application/pdf");
		// HTML and PDF open in the browser; any other type is offered as a download under the
		// template's file name.
		String disp = (html||pdf) ? "inline" : "attachment";
		response.setHeader("Content-Disposition", disp + "; filename=" + template.getFilename());
		response.setContentLength(data.length);
		ServletOutputStream os = response.getOutputStream();
		os.write(data);
		os.flush();
	}

	/**
	 * Wraps the result in a full work page, with the application header, a title bar and a
	 * bordered block, instead of sending it raw.
	 */
	private void streamEmbededResult(Object templateres) throws IOException {
		streamStarted = true;
		ServletTool.setHTTPHeaders(request, response);
		out = response.getWriter();
		out.println(m_html.open(mainObject.getDisplay(),mainObject,true,false,false,false,false,false,false,false,false,null,null,"work"));
		out.println(HTMLTool.title(m_grant, Tool.toHTML(mainObject.getDisplay()), "print", null, null, null));
		out.println(HTMLTool.border(Tool.toString(templateres)));
		out.println(m_html.close());
		out.flush();
	}

	private void printError(Exception e, String method) {
		AppLog.error(this.getClass(),method,"",e,null);
		// Only the error message is written to the page; the stack trace goes to the log.
		if (!streamStarted) {
			try {
				response.setContentType(ServletTool.getMimeTypeWithEncoding("text/html"));
				out = response.getWriter();
				out.println("<p>ERROR : "+Tool.toHTML(e.getMessage()));
				out.flush();
			} catch (Exception ne) { e.printStackTrace(System.out); }
		}
	}
	
	/**
	 * Returns how many templates apply, and leaves the chosen one in the template field. A
	 * "template" request parameter returns 1 when that template exists and is enabled, and throws
	 * otherwise. Without the parameter, the enabled templates matching any of the usage codes are
	 * listed as radio buttons. The first match is pre-checked and becomes template. Callers fill
	 * only on 1 and throw on 0.
	 */
	private int getTemplates(String rowId,HttpServletRequest request,HttpServletResponse response,char[] usageCodes) throws Exception {
		int ret=0;
		templateName=ServletTool.getParamValue(request,"template");
		if (!Tool.isEmpty(templateName)) {
			template=mainObject.getPrintTemplate(templateName);
			// A named template that is missing or disabled is reported with the same "No grant"
			// exception.
			if (template!=null&&mainObject.isPrintTemplateEnable(null,template.getName())) {
				ServletTool.setHTTPExportMimeType(response,ServletTool.getMediaFromMimeType(template.getMIMEType()),template.getName());
				return 1;
			} else {
				throw new Exception("No grant for print template "+templateName+" for object "+objName);
			}
		} else {
			ServletTool.setHTTPHeaders(request,response);
			StringBuilder form=new StringBuilder();
			String formName="templates";
			form.append(HTMLTool.openForm(formName,request.getRequestURI(),"POST",false,"onsubmit=\"return true;\" target=\"_blank\""));
			form.append("<input type=\"hidden\" name=\"object\" value=\""+Tool.toHTML(objName)+"\"/>");
			form.append("<input type=\"hidden\" name=\"inst\" value=\""+Tool.toHTML(objInstName)+"\"/>");
			if (ServletTool.getBooleanParamValue(request,"all")) form.append("<input type=\"hidden\" name=\"all\" value=\"true\"/>");
			if (rowId!=null) form.append("<input type=hidden name=\"row_id\" value=\""+Tool.toHTML(rowId)+"\"/>");
			form.append("<table><tr><td class=\"bold\"><p>"+m_html.T("PRTMPL_CHOICE")+"</p></td></tr>");
			form.append("<tr><td><p>");
			if (mainObject.getPrintTemplates()!=null) {
				for (Map.Entry<String,PrintTemplate> e : mainObject.getPrintTemplates().entrySet()) {
					PrintTemplate pt=e.getValue();
					if (!pt.isEnabled()) continue;
					for (int i=0;i<usageCodes.length;i++) {
						if (pt.isForUsage(usageCodes[i])) {
							form.append("<input class=\"radio\" type=\"radio\" name=\"template\" value=\""+pt.getName()+"\""+((ret==0)?" checked=\"checked\"":"")+"/>&nbsp;"+pt.getDisplay()+"<br/>");
							if (ret==0) template=pt;
							ret++;
						}
					}
				}
			}
			form.append("</p></td></tr><tr><td class=\"worksubmit\"><input class=\"buttonaction\" type=\"submit\" value=\""+mainObject.getGrant().T("PRINT")+"\"/></td></tr>");
			form.append("</table>");
			form.append(HTMLTool.closeForm(formName));
			// With more than one candidate, the choice form is streamed as a page. It posts back
			// with "template" set, in a new window. The caller then returns null without printing.
			if (ret>1) {
				streamStarted=false;
				streamEmbededResult(form.toString());	
			}
		}
		return ret;
	}

	/**
	 * Wraps an HTML fragment in a complete document. When plain is false, it adds the theme CSS,
	 * the logo header and a script that opens the browser's print dialog. When plain is true, the
	 * result is just the fragment inside body tags.
	 */
	private String decorateTemplate(String objectLabel, String templateres, boolean plain, boolean print) {
		StringBuilder tmp = new StringBuilder();
		tmp.append("<!DOCTYPE html>\n");
		tmp.append("<html>\n");
		if(!plain){
			tmp.append("<head>\n");
			tmp.append("<title>"+objectLabel+"</title>\n");
			String theme=m_grant.getTheme();
			// A non-empty theme becomes a file suffix, e.g. theme "blue" loads common-blue.css and
			// print-blue.css; an empty theme loads common.css.
			if(theme.length()>0) theme="-"+theme; 
			tmp.append(HTMLTool.cssInclude(HTMLTool.getRoot()+"/images/common"+theme+".css"));
			tmp.append(HTMLTool.cssInclude(HTMLTool.getRoot()+"/images/print"+theme+".css"));
			tmp.append(HTMLTool.cssIncludes(HTMLTool.applicationCSS(m_grant)));
			tmp.append("</head>\n");
			tmp.append("<body>\n");
			tmp.append("<table class=\"printhead\"><tr>");
			tmp.append("<td class=\"printhead\"><img id=\"logo\" src=\""+HTMLTool.getResourceImageURL(m_grant,"LOGO","image/lanvono.svg")+"\"/></td>");
			tmp.append("</tr></table>");
		}else tmp.append("<body>\n");
		tmp.append(templateres);
		if(!plain)tmp.append(HTMLTool.jsBlock("window.print();"));
		tmp.append("\n</body>\n");
		tmp.append("</html>");
		return tmp.toString();
	}

	/** Display using an object already selected with a given template
	 */
	public String display(ObjectDB obj, String templateName){
		// Fills the named template with the object's current list while holding the object's lock.
		// It returns null when the object is null or filling throws.
		if (obj!=null){
			synchronized (obj){
				PrintTemplate pt = obj.getPrintTemplate(templateName);
				try {
					return Tool.toString(pt.fillWithCurrentList(obj));
					}catch(Exception e){
						return null;
					}
			}	
		}else return null;
	}
	
	/**
	 * Print object
	 * @param objName
	 * @param objInstName
	 * @param request
	 * @param response
	 * @throws Exception 
	 */
	public void print(String objName, String objInstName, HttpServletRequest request, HttpServletResponse response) throws Exception {
		this.request = request;
		this.response = response;
		streamStarted = false;

		boolean embeded = ServletTool.getBooleanParamValue(request, "embedded");

		this.objName = objName;
		this.objInstName = objInstName;
	
		// Security check
		if(!m_grant.accessObject(objName))
			throw new Exception("No grant for object "+objName);
			
		// Get the object
		mainObject = m_grant.getObject(objInstName, objName);
		
		Object print = null;
		// The row id decides the mode: none means a list print, or one file per row when "all" is
		// true; a value means a single record.
		String rowId = ServletTool.getRowIdFromRequest(mainObject, request);
		if (Tool.isEmpty(rowId)) {
			if (!ServletTool.getBooleanParamValue(request,"all"))
				print = printlist(embeded);
			else
				print = printall(embeded);
		} else {
			print = printone(rowId, embeded);
		}

		// Hook
		try {
			mainObject.printed(template, rowId, print);
		} catch (Exception e) {
			AppLog.log("ECORED0001", this.getClass(), "print", "printed hook error", e, m_grant);
		}
	}
	
	/**
	 * Prints the selected record with an object-usage template. It returns the result, or null
	 * when an error was reported or the choice form was shown.
	 */
	private Object printone(String rowId, boolean embeded) {
		try {
			if (Tool.isEmpty(rowId))
				throw new Exception("No row_id selected for object " + objName);
			// The row must be selected before filling, since fillWithCurrentObject reads the
			// object's current values.
			if(!mainObject.select(rowId))
				throw new Exception("Unable to select row ID " + rowId + "for object " + objName);
			int n=getTemplates(rowId, request, response, new char[] {PrintTemplate.USAGE_OBJECT});
			if (n==1) {
				// Marks the object context as printing with this template before the fill.
				ObjectContextWeb ctx=new ObjectContextWeb();
				ctx.printtmpl=true;
				ctx.printtmplName=template.getName();
				ctx.apply(mainObject);
				Object templateres=template.fillWithCurrentObject(mainObject);
				// Only DEFAULT templates yield HTML that gets decorated; other types are streamed
				// exactly as filled.
				if ("DEFAULT".equals(template.getType())) 
					templateres=decorateTemplate(mainObject.getDisplay(),(String)templateres,false,true);
				if (templateres!=null) {
					if (embeded) {
						streamEmbededResult(templateres);
						return templateres;
					}
					streamResult(templateres);
				}
				return templateres;
			} else if (n==0) {
				throw new Exception("No suitable print template for object " + objName);
			}
		} catch(Exception e) {
			printError(e,"print");
		}
		return null;	
	}


	/**
	 * Same flow as printone, but it uses list-usage templates and fills from the object's current
	 * list.
	 */
	private Object printlist(boolean embeded) {
		try {
			int n=getTemplates(null,request,response,new char[]{PrintTemplate.USAGE_LIST});
			if (n==1) {
				ObjectContextWeb ctx=new ObjectContextWeb();
				ctx.printtmpl=true;
				ctx.printtmplName=template.getName();
				ctx.apply(mainObject);
				Object templateres=template.fillWithCurrentList(mainObject);
				if ("DEFAULT".equals(template.getType()))
					templateres=decorateTemplate(mainObject.getDisplay(),(String)templateres,false,true);
				if (templateres!=null) {
					if (embeded) {
						streamEmbededResult(templateres);
						return templateres;
					}
					streamResult(templateres);
				}
				return  templateres;
			} else if (n==0) {
				throw new Exception("No suitable print template for object "+objName);
			}
		} catch(Exception e) {
			printError(e, "printlist");
		}
		return null;	
	}

	/**
	 * Renders one file per row of the template's current list, with the mailing-usage templates.
	 * It zips the files and streams the ZIP as an attachment.
	 */
	private Object printall(boolean embeded) {
		List<String> files=new ArrayList<>();
		try {
			int n=getTemplates(null,request,response,new char[]{PrintTemplate.USAGE_MAILING});
			if (n==1) {
				ObjectContextWeb ctx=new ObjectContextWeb();
				ctx.printtmpl=true;
				ctx.printtmplName=template.getName();
				ctx.apply(mainObject);
				List<String[]> l=template.getCurrentList(mainObject);
				// Files go under the export directory in print/<objectName>, which is created if
				// missing.
				String printDir=m_grant.getExportDir() + "/print";
				String storeDir=printDir + "/" + objName;
				(new File(storeDir)).mkdirs();
				for (int i=0;i<l.size();i++) {
					// Each row's values are loaded into the object before filling, so the template
					// sees that row.
					mainObject.setValues(l.get(i));
					Object templateres=template.fillWithCurrentObject(mainObject);
					// Per-row HTML is decorated plainly, with no header and no print script,
					// because it is stored in files rather than shown.
					if ("DEFAULT".equals(template.getType())) templateres=decorateTemplate(mainObject.getDisplay(),(String)templateres,true,false);
					if (templateres!=null){
						files.add(storeResult(mainObject.getRowId(), templateres, storeDir));
					}
				}
				String zipFile=mainObject.getName() + ".zip";
				byte[] z=FileTool.readFileAsBytes(ZIPTool.build(storeDir, zipFile, files));
				// Set before the reset, so a failure during streaming does not add an error page
				// to the ZIP.
				streamStarted=true;
				ServletTool.reset(response, false);
				response.setHeader("Content-type", "application/zip");
				response.setHeader("Content-Disposition", "attachment; filename=" + zipFile);
				response.setContentLength(z.length);
				ServletOutputStream os = response.getOutputStream();
				os.write(z);
				os.flush();

				// Cleanup
				(new File(storeDir + "/" + zipFile)).delete();

				return z;
			} else if (n==0)
				throw new Exception("No suitable print template for object " + objName);
		} catch(Exception e) {
			printError(e,"printall");
		} finally {
			// The per-row files are deleted whether the ZIP was sent or an error occurred.
			for (String f : files) (new File(f)).delete();
		}
		return null;	
	}
}
