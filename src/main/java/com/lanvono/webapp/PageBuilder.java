package com.lanvono.webapp;

import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.PrintTemplate;
import com.lanvono.util.Tool;
import com.lanvono.webapp.tools.ServletTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Web page builder
 */
public class PageBuilder {
	
	private Grant m_grant = null;
	public Grant getGrant() {
		return m_grant;
	}

	private HttpServletRequest m_request;
	private Map<String,String> m_template = new HashMap<>();
	private Map<String,String> m_content = new HashMap<>();

	/**
	 * Constructor.
	 * @param request HTTP servlet request
	 * @param grant Session grant
	 */
	public PageBuilder(HttpServletRequest request,Grant grant) {
		m_request = request;
		m_grant = grant;
		clear();
	}
	
	/**
	 * Clear builder to force template reload.
	 */
	public void clear() {
		m_template = new HashMap<>();
		m_content = new HashMap<>();
	}
	
	/**
	 * Display page.
	 * @param site Site name
	 * @param page Page name
	 * @param lang Language code
	 * @return HTML code
	 */
	public String display(String site,String page,String lang) {
		// First get template
		String tplkey = site + ":" + page;
		// Templates are cached per site and page until clear() is called. An unknown page is not
		// cached.
		String template = m_template.get(tplkey);
		if (template == null) {
			ObjectDB wpage = m_grant.getTmpObject("WebPage");
			wpage.resetFilters();
			wpage.setFieldFilter("wsi_name", site);
			wpage.setFieldFilter("wpa_name", page);
			List<String[]> v = wpage.search(false);
			if (v.isEmpty())
				return "Page unknown";
			String val[] = v.get(0);
			template = val[wpage.getFieldIndex("tpl_form")];
			m_template.put(tplkey, template);
		}
		// Update template areas
		StringBuilder html = new StringBuilder();
		html.append(template);
		// The time is taken once, so every area is filtered at the same instant. Site and content
		// must both have start <= now <= end.
		String now = Tool.getCurrentDateTime();
		ObjectDB wcontent = m_grant.getTmpObject("WebPageContentFull");
		int idxObj = wcontent.getFieldIndex("obo_name", false);
		int idxContent = wcontent.getFieldIndex("wco_content");
		// Areas are numbered from 1 with no gaps. With [AREA:1] and [AREA:3], the loop stops at 2
		// and [AREA:3] stays as it is. Only the first match of each key is replaced.
		int iArea = 1;
		String key = "[AREA:" + iArea + "]";
		for (int from = html.indexOf(key), to = from + key.length();
			 from >= 0 && to > from;
			 from = html.indexOf(key), to = from + key.length()) {
			String cttkey = site + ":" + page + ":" + lang + ":" + iArea;
			String content = m_content.get(cttkey);
			if (content == null) {
				wcontent.resetFilters();
				wcontent.setFieldFilter("wsi_name", site);
				wcontent.getField("wsi_start_dt").setFilterDateMax(now);
				wcontent.getField("wsi_end_dt").setFilterDateMin(now);
				wcontent.setFieldFilter("wpa_name", page);
				wcontent.getField("wco_start_dt").setFilterDateMax(now);
				wcontent.getField("wco_end_dt").setFilterDateMin(now);
				wcontent.setFieldFilter("wco_lang", lang);
				wcontent.setFieldFilter("wpc_area", String.valueOf(iArea));
				List<String[]> v = wcontent.search(false);
				if (!v.isEmpty()) {
					String val[] = v.get(0);
					content = val[idxContent];
					// Content tied to an object goes through a print template on every call and is
					// never cached, because it depends on the request. Empty results are not
					// cached either.
					if (idxObj >= 0 && !Tool.isEmpty(val[idxObj])) {
						content = getPrintTemplate(val[idxObj], lang, content);
					} else {
						m_content.put(cttkey, content);
					}
				} else {
					content = "";
				}
			}
			html.replace(from, to, content);
			iArea++;
			key = "[AREA:" + iArea + "]";
		}
		String ret = html.toString();
		// Content paths in the JSP form are rewritten to the application's content root.
		ret = Tool.replaceText(ret,"jsp/ALL_content.jsp",HTMLPage.getRoot()+"/content");
		return Tool.replaceText(ret,"../PUB_content.jsp",HTMLPage.getRoot()+"/content");
	}
	
	/**
	 * Get print template output from current selected object record.
	 * @param obj Current object name
	 * @param lang Language code
	 * @param content Content HTML with print template
	 * @return Print template content
	 */
	public String getPrintTemplate(String obj,String lang,String content) {
		// This text is returned when the id parameter is empty or any step throws.
		String ctt="PrintTemplate error";
		try
		{
			String id=ServletTool.getParamValue(m_request,obj+"_id");
			if (!Tool.isEmpty(id))
			{
				ObjectDB object=m_grant.getTmpObject(obj);
				if (!object.select(id))
					throw new Exception("Unable to select row ID " + id + " for object " + obj);
				PrintTemplate tmpl=new PrintTemplate(object,object.getName(),object.getDisplay(),null,String.valueOf(PrintTemplate.USAGE_OTHER),null,content,null,null,null,false,'A');
				ctt=Tool.toString(tmpl.fillWithCurrentObject(object));
			}
		}
		catch (Exception e)
		{
			// Errors are ignored, the default error text is returned
		}		 
		return ctt;
	}
	
	/**
	 * Get page content.
	 * @param file HTML file path
	 * @return HTML page content
	 */
	public String getPage(String file) {
		String dir = m_grant.getContentDir();
		String path = dir + file;
		StringBuilder page = new StringBuilder();
		try {
			// Only files whose normalized path stays inside the content directory are read. Any
			// other path returns an empty string.
			Path base = Paths.get(dir == null ? "" : dir).toAbsolutePath().normalize();
			Path target = Paths.get(path).toAbsolutePath().normalize();
			if (target.startsWith(base)) {
				try (InputStreamReader input = new InputStreamReader(new FileInputStream(new File(target.toString())))) {
					char[] data = new char[4096];
					int n;
					while ((n = input.read(data)) != -1) page.append(data, 0, n);
				}
			}
		} catch (Exception e) {
			// Errors are ignored, the content read so far is returned
		}
		return page.toString();
	}
	
}
