/*
 * Generates the core JavaScript at /scripts/core.js from constants, grant-dependent globals and
 * translated texts. It uses the session grant when one is loaded and the public grant otherwise,
 * and sets the cache age from that grant. Each of the three sections is on by default and can be
 * switched off with a constants, globals or texts request parameter set to false.
 */
package com.lanvono.webapp.servlets.ui;

import com.lanvono.util.Grant;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.webapp.servlets.AbstractServlet;
import com.lanvono.webapp.tools.ServletParameters;
import com.lanvono.webapp.tools.ServletTool;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Core javascript from constants and globals
 */
@SuppressWarnings("squid:S1948")
@WebServlet(
	name="CoreJS",
	urlPatterns={"/scripts/core.js"}
)
public class CoreJSServlet extends AbstractServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			// init.
			Grant g = ServletTool.getGrant(request, response, false);
			// A missing or not yet loaded session grant falls back to the public grant, so
			// anonymous pages still receive the script.
			if(g == null || !g.isLoaded()){
				g = ServletTool.getPublicGrant(request, response);
			}
			ServletParameters params = new ServletParameters(request, response);
			
			ServletTool.setHTTPHeadersForJS(request, response, ServletTool.getCacheMaxAge(g));
			PrintWriter out = response.getWriter();
			if (params.getBooleanParameter("constants", true))
				out.println("// Constants\n"+HTMLTool.jsConstants());
			if (params.getBooleanParameter("globals", true))
				out.println("// Globals\n"+
						HTMLTool.jsGlobals(g)+
						"Lanvono.GATEWAY = \"ui"+(g.isPublic()?"public":"")+"\";\n"+
						"Lanvono.PALETTE = \""+g.getParameter("CHART_PALETTE", "Sea")+"\";\n"+
						"Lanvono.MINIMIZE_SIZE = \""+g.getParameter("MINIMIZE_SIZE", "1024")+"\";\n"+
						"Lanvono.LOADING_IMAGE = '"+HTMLTool.getLoadingImage()+"';\n"+
						"Lanvono.LOADING_ICON = '"+HTMLTool.getLoadingIcon()+"';\n"+
						"Lanvono.POPUP_DEFAULT_WIDTH = "+g.getIntParameter("POPUP_DEFAULT_WIDTH", 640)+";\n"+
						"Lanvono.POPUP_DEFAULT_HEIGHT = "+g.getIntParameter("POPUP_DEFAULT_HEIGHT", 480)+";\n"+
						"Lanvono.POPUP_DEFAULT_OFFSET = "+g.getIntParameter("POPUP_DEFAULT_OFFSET", 100)+";\n"+
						"Lanvono.POPUP_DEFAULT_MARGIN = "+g.getIntParameter("POPUP_DEFAULT_MARGIN", 50)+";\n"+
						"Lanvono.DEFAULT_FORM_NAME = \"objectform\";\n"+
						"Lanvono.DATETIME_ZERO_HOUR = "+g.getFlagParameter("DATETIME_ZERO_HOUR", false)+";\n"+
						"Lanvono.DATETIME_HOUR_STEP = "+g.getIntParameter("DATETIME_HOUR_STEP", 30)+";\n"
			);
			if (params.getBooleanParameter("texts", true))
				out.println("// Texts\n"+HTMLTool.jsTexts(g, null));
			out.flush();
		}
		catch (Exception e)
		{
			// Any failure while building the script answers 404 rather than 500.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
