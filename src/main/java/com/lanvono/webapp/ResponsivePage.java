package com.lanvono.webapp;

import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;
import com.lanvono.util.tools.HTTPTool;
import com.lanvono.webapp.web.WebPage;

/**
 * Web page showing the responsive UI opened on a deep link (e.g. ext/svgModel?row_id=1)
 */
public class ResponsivePage extends WebPage {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param root Web root
	 * @param title Page title
	 * @param g Grant
	 * @param deeplink Deep link opened in the responsive UI (main page if empty)
	 */
	public ResponsivePage(String root, String title, Grant g, String deeplink) {
		super(root, title);
		if (g != null) setLanguage(g.getLang());
		String url = HTMLTool.getMainURL("mobile=true" + (Tool.isEmpty(deeplink) ? "" : "&deeplink=" + HTTPTool.encode(deeplink)));
		appendCSS("html, body { height: 100%; margin: 0; overflow: hidden; } #responsive { display: block; border: none; width: 100%; height: 100%; }");
		appendHTML("<iframe id=\"responsive\" src=\"" + url.replace("&", "&amp;") + "\"></iframe>");
	}
}
