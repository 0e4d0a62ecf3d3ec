/*
 * Backs the in-place template editor at /ui/edittmpl with JSON answers. The icons action builds a
 * listing of icon sets and their images once per grant and caches it in a grant parameter. Every
 * other action first checks entity-specific create or update rights. It then forwards to an
 * EditTemplate kept in the session per entity and object, so successive calls for the same pair
 * share one editor.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.EditTemplate;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.webapp.HTMLPage;
import com.lanvono.webapp.WebServicesFactory;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for in-place template editor web service
 */
@SuppressWarnings("squid:S1948")
@WebServlet(name="EditTemplate", urlPatterns={"/ui/edittmpl"})
public class EditTemplateServlet extends AbstractServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			// init.
			HTMLPage p = ServletTool.getPage(request, response);
			Grant g = p.getGrant();
			ServletParameters params = new ServletParameters(request, response);
			String action = params.getParameter("action");
			if ("icons".equals(action)) {
				// we send the list of icon sets and icons (cached in a grant parameter)
				String cache = g.getParameter("_LIST_ICONS_");
				if (cache == null) {
					Map<String, List<String>> map = new LinkedHashMap<>();
					// sets are the folders under image/set (trailing slash removed), icons are the images inside each set
					List<String> sets = WebServicesFactory.listStaticImages(g, "image/set", request);
					for (String set: sets) {
						// Each set name loses its last character, the trailing slash, e.g. "abc/"
						// becomes "abc", and its images are then listed under image/set/abc.
						set = set.substring(0, set.length() - 1);
						List<String> images = WebServicesFactory.listStaticImages(g, "image/set/" + set, request);
						map.put(set, images);
					}
					cache = EditTemplate.icons(g, map);
					g.setParameter("_LIST_ICONS_", cache); // not invalidated when adding a new image
				}
				send(request, response, MIME_JSON, cache);
			} else { // all the other actions
				String entity = params.getParameter("entity");
				// Editing an ObjectInternal needs create rights on Template and ObjectFieldArea,
				// and a View needs update on View and create on ViewItem; otherwise 401 is sent
				// and no editor is created.
				if("ObjectInternal".equals(entity) && (!g.accessCreate("Template") || !g.accessCreate("ObjectFieldArea"))){
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				if("View".equals(entity) && (!g.accessUpdate("View") || !g.accessCreate("ViewItem"))){
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				String object = params.getParameter("object");
				// Without an object name the request ends without writing a body.
				if (Tool.isEmpty(object))
					return;
				EditTemplate edit = (EditTemplate) g.getSession().getAttribute("EDIT_TEMPLATE_" + entity + "_" + object);
				// The attribute is read again while holding a lock on the session object, so two
				// concurrent first calls for the same entity and object end up sharing one editor.
				if (edit == null)
					synchronized (g.getSession())
					{
						edit = (EditTemplate) g.getSession().getAttribute("EDIT_TEMPLATE_" + entity + "_" + object);
						if (edit == null) {
							edit = new EditTemplate(g, object, entity);
							g.getSession().setAttribute("EDIT_TEMPLATE_" + entity + "_" + object, edit);
						}
					}
				send(request, response, MIME_JSON, edit.service(action, params));
			}
		}
		catch (Exception e)
		{
			// Failures are printed to standard error and answered with 500.
			e.printStackTrace();
			
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
