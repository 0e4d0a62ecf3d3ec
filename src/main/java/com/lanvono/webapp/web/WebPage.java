/*
 * Collects the parts of one HTML5 page in separate buffers and joins them on request: head tags,
 * inline CSS, inline JS and body HTML. Each library method sets a flag and adds the library's CSS
 * and JS include tags to the head buffer. The layout methods write CSS rules for fixed element
 * ids, and appendLayoutHTML emits elements with those same ids. start() reads the current state to
 * build the document head and the opening body tag, and end() closes the document. Content
 * therefore has to be appended before start() or toString() is called, and each buffer keeps the
 * order of its calls.
 */
package com.lanvono.webapp.web;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.HTMLTool;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple web page HTML builder
 */
public class WebPage implements Serializable
{
	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Web root */
	private String root;
	public String getRoot() { return root; }
	
	/** Page title */
	private String title;
	public String getTitle() { return title; }

	/**
	 * Constructor
	 * @param r Root link
	 * @param t Title
	 */
	public WebPage(String r, String t) {
		// The root is used unchanged as the prefix of the jQuery path and of the default favicon
		// paths.
		root = r;
		// start() puts the title into the title element exactly as given.
		title = t;
	}
	
	
	/* 
	 * Built-in JS library support
	 */
	private boolean core = false;
	public boolean useCore() { return core; }
	/** @deprecated */
	@Deprecated
	public void appendCore() { 
		// Only logs the deprecation through AppLog; it sets no flag and adds no include.
		AppLog.deprecation(getClass(), "appendCore", "appendCore with grant parameter", true);
	}
	public void appendCore(Grant g) { 
		// The include tag goes to the head buffer, but the globals go to the JS buffer. start()
		// writes the JS buffer after the head buffer, so the globals script follows the core
		// include.
		core = true;
		appendJSInclude(HTMLTool.coreJS(g));
		appendJS(HTMLTool.jsGlobals(g));
	}

	private boolean tools = false;
	public boolean useTools() { return tools; }
	public void appendTools() { 
		tools = true;
		appendJSInclude(HTMLTool.toolsJS());
	}

	private boolean ajax = false;
	public boolean useAjax() { return ajax; }
	public void appendAjax() { 
		// With no argument the bundled form is requested.
		appendAjax(true);
	}
	public void appendAjax(boolean bundle) { 
		ajax = true;
		appendJSIncludes(HTMLTool.ajaxJS(bundle));
	}

	private boolean ui = false;
	public boolean useUI() { return ui; }
	public void appendUI() { 
		ui = true;
		appendJSIncludes(HTMLTool.uiJS());
	}

	private boolean uitools = false;
	public boolean useUITools() { return uitools; }
	public void appendUITools() { 
		uitools = true;
		appendJSInclude(HTMLTool.uiToolsJS());
		appendCSSInclude(HTMLTool.uiToolsCSS());
	}
	
	
	/* 
	 * External libraries support
	 */
	private boolean jquery = false;
	public boolean useJQuery() { return jquery; }
	public void appendJQuery() { 
		jquery = true;
		// The jQuery path is built from the page root here rather than taken from HTMLTool.
		appendJSInclude(root + "/scripts/jquery/jquery.js");
	}
	/** @deprecated */
	@Deprecated
	public void appendJQueryNoConflict(String noConflictVar) { 
		// Only logs a deprecation that names the replacement JS statement; jQuery is not included.
		AppLog.deprecation(WebPage.class, "appendJQueryNoConflict", "var "+noConflictVar+" = jQuery.noConflict();", true);
	}
	
	private boolean htmleditor = false;
	public boolean useHTMLEditor() { return htmleditor; }
	public void appendHTMLEditor() { 
		htmleditor = true;
		appendCSSIncludes(HTMLTool.htmleditorCSS());
		appendJSIncludes(HTMLTool.htmleditorJS());
	}
		
	private boolean jqplot = false;
	public boolean useJQPlot() { return jqplot; }
	public void appendJQPlot() { 
		jqplot = true;
		appendCSSIncludes(HTMLTool.jqplotCSS());
		appendJSIncludes(HTMLTool.jqplotJS());
	}

	private boolean chartjs = false;
	public boolean useChartjs() { return chartjs; }
	public void appendChartjs() { 
		chartjs = true;
		appendJSIncludes(HTMLTool.chartJS());
	}

	private boolean gmap = false;
	public boolean useGmap() { return gmap; }
	public void appendGmap() { 
		gmap = true;
		appendJSIncludes(HTMLTool.gmapJS());
	}

	private boolean bootstrap = false;
	public boolean useBootstrap() { return bootstrap; }
	public void appendBootstrap(boolean theme) { 
		appendBootstrap(theme, false, null);
	}
	public void appendBootstrap(String theme) { 
		appendBootstrap(theme, false, null);
	}
	public void appendBootstrap(boolean theme, boolean datetimepicker, String lang) { 
		// A true flag becomes the theme name "theme" and false becomes null, so both overloads end
		// in the String version.
		appendBootstrap(theme ? "theme" : null, datetimepicker, lang);
	}
	public void appendBootstrap(String theme, boolean datetimepicker, String lang) { 
		bootstrap = true;
		appendCSSIncludes(HTMLTool.bootstrapCSS(theme, datetimepicker));
		appendJSIncludes(HTMLTool.bootstrapJS(datetimepicker, lang));
	}

	private boolean fullcalendar = false;
	public boolean useFullcalendar() { return fullcalendar; }
	public void appendFullcalendar() { 
		// A null language is handed to HTMLTool.fullcalendarJS as is.
		appendFullcalendar(null);
	}
	public void appendFullcalendar(String lang) { 
		fullcalendar = true;
		appendCSSIncludes(HTMLTool.fullcalendarCSS());
		appendJSIncludes(HTMLTool.fullcalendarJS(lang));
	}

	private boolean markdown = false;
	public boolean useMarkdown() { return markdown; }
	public void appendMarkdown() { 
		markdown = true;
		appendCSSIncludes(HTMLTool.markdownCSS());
		appendJSIncludes(HTMLTool.markdownJS());
	}

	private boolean mustache = false;
	public boolean useMustache() { return mustache; }
	public void appendMustache() { 
		mustache = true;
		appendJSIncludes(HTMLTool.mustacheJS());
	}

	/**
	 * Append global variables declarations
	 */
	public void appendGlobals(Grant g) { 
		// Unlike appendCore, this wraps the globals in a script block in the head buffer, so
		// calling both writes the globals twice.
		appendHEAD(HTMLTool.jsBlock(HTMLTool.jsGlobals(g))); 
	}
	
	
	/*
	 * HEAD section
	 */
	private StringBuilder head = null;
	public void appendHEAD(String head) { 
		// The buffer is created on first use, so getHead() returns "" if nothing was appended.
		if (this.head==null) this.head=new StringBuilder();
		this.head.append(head); 
	}
	public void appendCSSInclude(String url) { appendCSSInclude(url, null); }
	public void appendCSSInclude(String url, String encoding) {
		// An empty URL adds nothing, as Tool.isEmpty decides.
		if (! Tool.isEmpty(url)) appendHEAD(HTMLTool.cssInclude(url, encoding));
	}
	public void appendCSSIncludes(String[] urls) { appendCSSIncludes(urls, null); }
	public void appendCSSIncludes(String[] urls, String encoding) {
		if (! Tool.isEmpty(urls)) appendHEAD(HTMLTool.cssIncludes(urls, encoding));
	}
	public void appendJSInclude(String url) { appendJSInclude(url, null); }
	public void appendJSInclude(String url, String encoding) {
		if (! Tool.isEmpty(url)) appendHEAD(HTMLTool.jsInclude(url, encoding));
	}
	/**
	 * The default encoding here is the platform encoding, while the single JS include and both CSS
	 * forms default to null.
	 */
	public void appendJSIncludes(String[] urls) { appendJSIncludes(urls, Globals.getPlatformEncoding()); }
	public void appendJSIncludes(String[] urls, String encoding) {
		if (! Tool.isEmpty(urls)) appendHEAD(HTMLTool.jsIncludes(urls, encoding));
	}
	public String getHead() { return head == null ? "" : head.toString(); }
	
	/**
	 * Maps an icon pixel size to its URL, and getFavicon reads it with a fallback.
	 */
	private Map<Integer, String> favicons = new HashMap<>();
    
	public void setFavicon(String url) {
		setFavicon(16, url);
	}
	
	public void setFavicon(int size, String url) {
        // A null URL is ignored, so an entry cannot be cleared this way. An empty string is
        // stored, but getFavicon treats it as missing.
        if (url != null) favicons.put(size, url);
	}
	
	public String getFavicon(int size) {
		String url = favicons.get(size);
		// With no usable entry the path is built from the root. For example, root "/app" and size
		// 48 give "/app/images/icon/manifest/icon48.png". The result is never empty, so start()
		// always writes the shortcut icon link.
		if (Tool.isEmpty(url))
			// TODO this is specific to lanvono platform
			// TODO need to find a general solution
			url = getRoot()+"/images/icon/manifest/icon" + size + ".png";
		return url;
	}

	private String manifest = null;
	/**
	 * A non-empty manifest turns on the mobile meta tags and the sized icon links in start().
	 */
	public void setManifest(String manifest) {
	    this.manifest = manifest;
	}
	public String getManifest() {
	    return this.manifest;
	}
	
	
	/* 
	 * CSS section
	 */
	private StringBuilder css = null;
	public void appendCSS(String css) { 
		// Created on first use, so getCSS() returns "" when no rule was added.
		if (this.css==null) this.css=new StringBuilder();
		this.css.append(css); 
	}
	public String getCSS() { return css == null ? "" : css.toString(); }

	
	/*
	 * JS section
	 */
	private StringBuilder js = null;
	public void appendJS(String js) { 
		// Created on first use, so getJS() returns "" when no script was added.
		if (this.js==null) this.js=new StringBuilder();
		this.js.append(js); 
	}
	public String getJS() { return js == null ? "" : js.toString(); }

	
	/*
	 * HTML section
	 */
	private StringBuilder html = new StringBuilder();
	/**
	 * This buffer is created with the object, is never null and collects body content in call
	 * order. append() is only an alias.
	 */
	public void appendHTML(String html) { this.html.append(html); }
	public void append(String html) { appendHTML(html); }
	public String getHTML() { return html.toString(); }

	
	/*
	 * Constant CSS layouts
	 */
	public void appendResponsiveCSS(String condition, String styles) { 
		// For example, appendResponsiveCSS(768, false, s) produces "@media screen and (max-width:
		// 768px) { s } ".
		appendCSS("@media "+condition+" { "+styles+" } "); 
	}
	public void appendResponsiveCSS(int width, boolean min, String styles) { 
		appendResponsiveCSS("screen and ("+(min?"min":"max")+"-width: "+width+"px)", styles); 
	}
	// Layout common CSS definitions
	public void appendLayoutCommonCSS() {
		// Clears the border, margin and padding of the body and of every layout region so the
		// pixel offsets below are exact.
		appendCSS("body, #_layout, #_main, #_left, #_right, #_top, #_menu, #_bottom { border: none; margin: 0px; padding: 0px; } ");
	}
	// Layout 1 without toggles
	public void appendLayout1CSS(int leftWidth, int rightWidth, int topHeight, int menuHeight, int bottomHeight, int leftMargin, int rightMargin, int topMargin, int bottomMargin) {
		// Resize widths of 0 hide both resize handles. The toggles also need a resize width above
		// 0, so they stay hidden too.
		appendLayout1CSS(leftWidth, rightWidth, topHeight, menuHeight, bottomHeight, leftMargin, rightMargin, topMargin, bottomMargin, 0, 0);
	}
	// Layout 1 (with toggles)
	public void appendLayout1CSS(int leftWidth, int rightWidth, int topHeight, int menuHeight, int bottomHeight, int leftMargin, int rightMargin, int topMargin, int bottomMargin, int leftResizeWidth, int rightResizeWidth) {
		// Negative sizes are clamped to 0, and 0 hides the matching region instead of giving it a
		// size.
		final int lw = Math.max(leftWidth, 0);
		final int rw = Math.max(rightWidth, 0);
		final int th = Math.max(topHeight, 0);
		final int mh = Math.max(menuHeight, 0);
		final int bh = Math.max(bottomHeight, 0);
		final int lrw = Math.max(leftResizeWidth, 0);
		final int rrw = Math.max(rightResizeWidth, 0);
		appendLayoutCommonCSS();
		// Stacking order from the bottom up: layout, main, main frame, side bars, resize handles,
		// then menu. The resize mask sits above all of them at 9999.
		appendCSS("#_layout { z-index: 1; }");
		appendCSS("#_main { z-index: 2; }");
		appendCSS("#_mainframe { z-index: 3; }");
		appendCSS("#_top, #_bottom, #_left, #_right { z-index: 4; }");
		appendCSS("#_leftresize, #_rightresize { z-index: 5; }");
		appendCSS("#_menu { z-index: 6; }");
		appendCSS("#_resizemask { z-index: 9999; position: absolute; top: 0px; bottom: 0px; left: 0px; right: 0px; /*background-color: gray; opacity: .25;*/ }");
		// The margins are clamped to 0 separately and set the absolute inset of the whole layout.
		appendCSS("#_layout { position: absolute; left: "+(Math.max(leftMargin, 0))+"px; right: "+(Math.max(rightMargin, 0))+"px; top: "+(Math.max(topMargin, 0))+"px; bottom: "+(Math.max(bottomMargin, 0))+"px; } ");
		appendCSS("#_left, #_leftresize, #_right, #_rightresize, #_main, #_top, #_menu, #_bottom { position: absolute; }");
		// The side panels start below the top bar and the menu. For example, top 60, menu 30,
		// bottom 20 and left 200 give _left top 90px, bottom 20px and width 200px.
		appendCSS("#_left { top:"+(th+mh)+"px; bottom:"+bh+"px; "+(lw>0?"width:"+lw+"px; left:0px;":"display: none;")+" }");
		// The handle sits just right of the left panel. With left 200 and resize width 5 it covers
		// 200px to 205px, which is why _main starts at lw+lrw.
		appendCSS("#_leftresize { "+(lrw>0?"cursor:e-resize; top:"+(th+mh)+"px; bottom:"+bh+"px; left:"+lw+"px; width:"+lrw+"px;":"display: none;")+" }");
		appendCSS("#_right { top:"+(th+mh)+"px; bottom:"+bh+"px; "+(rw>0?"width:"+rw+"px; right:0px;":"display: none;")+" }");
		appendCSS("#_rightresize { "+(rrw>0?"cursor:w-resize; top:"+(th+mh)+"px; bottom:"+bh+"px; right:"+rw+"px; width:"+rrw+"px;":"display: none;")+" }");
		// A toggle is shown only when its panel width is 0 but its resize width is above 0. It is
		// placed 40px below the top bar.
		appendCSS("#_lefttgl { top:"+(th+40)+"px; "+((lw==0&&lrw>0)?"":"display: none;")+" }");
		appendCSS("#_righttgl { top:"+(th+40)+"px; "+((rw==0&&rrw>0)?"":"display: none;")+" }");
		appendCSS("#_main { left:"+(lw+lrw)+"px; right:"+(rw+rrw)+"px; top:"+(th+mh)+"px; bottom:"+bh+"px; }");
		// This branch runs only when topHeight is above 0, so topHeight equals th there.
		appendCSS("#_top { left: 0px; right: 0px; top: 0px; "+(th>0?"height: "+topHeight+"px;":"display: none;")+" }");
		// The menu sits directly under the top bar, at a top offset equal to the clamped top
		// height.
		appendCSS("#_menu { left: 0px; right: 0px; top: "+th+"px; "+(mh>0?"height: "+mh+"px;":"display: none;")+" }");
		appendCSS("#_bottom { left: 0px; right: 0px; bottom: 0px; "+(bh>0?"height: "+bh+"px;":"display: none;")+" }");
	}
	// Layout 2 (no toggles)
	public void appendLayout2CSS(int totalWidth, int leftWidth, int rightWidth, int totalHeight, int topHeight, int menuHeight, int bottomHeight) {
		// Uses normal flow with floats instead of absolute positions, so the resize handles are
		// always hidden.
		appendLayoutCommonCSS();
		appendCSS("#_left, #_right, #_top, #_bottom { z-index: 1; }");
		appendCSS("#_main { z-index: 2; }");
		appendCSS("#_menu { z-index: 3; }");
		appendCSS("#_leftresize, #_rightresize { display: none; } ");
		appendCSS("#_layout { margin-left: auto; margin-right: auto; } ");
		appendCSS("#_main, #_left, #_right { float: left; } ");
		appendCSS("#_top, #_menu, #_bottom { clear: both; } ");
		// A total height of 0 or less leaves the layout height unset.
		appendCSS("#_layout { width: "+totalWidth+"px;"+(totalHeight>0?" height: "+totalHeight+"px;":"")+" } ");
		// Main width is what the side bars leave: total 1000, left 200 and right 150 give 650.
		// Height: total 800 minus top 100, menu 40 and bottom 60 gives 600. A total of 0 makes h 0
		// or less, and then no heights are written.
		int w = totalWidth - Math.max(leftWidth, 0) - Math.max(rightWidth, 0);
		int h = Math.max(totalHeight, 0)- Math.max(topHeight, 0) - Math.max(menuHeight, 0) - Math.max(bottomHeight, 0);
		appendCSS("#_main { "+"width: "+w+"px;"+(h>0?" height: "+h+"px;":"")+" } ");
		appendCSS("#_left { "+(leftWidth>0?"width: "+leftWidth+"px;"+(h>0?" height: "+h+"px;":""):"display: none;")+" } ");
		appendCSS("#_right { "+(rightWidth>0?"width: "+rightWidth+"px;"+(h>0?" height: "+h+"px;":""):"display: none;")+" } ");
		// Here negative hides the region, 0 leaves its height automatic and a positive value sets
		// it. In layout 1, by contrast, 0 hides the region.
		appendCSS("#_top { "+(topHeight<0?"display: none;":topHeight>0?"height: "+topHeight+"px;":"")+" } ");
		appendCSS("#_menu { "+(menuHeight<0?"display: none;":menuHeight>0?"height: "+menuHeight+"px;":"")+" } ");
		appendCSS("#_bottom { "+(bottomHeight<0?"display: none;":bottomHeight>0?"height: "+bottomHeight+"px;":"")+" } ");
	}
	// Layout 2 for Tablets
	public void appendLayout2TabletCSS(int maxWidth, int mainWidthPercent, int leftWidthPercent, int rightWidthPercent, String styles) {
		// Percentage widths that apply only below maxWidth pixels, through a max-width media
		// query.
		StringBuilder s = new StringBuilder();
		s.append("#_layout { width: 100%; } ");
		s.append("#_main { width: "+mainWidthPercent+"%; } ");
		s.append("#_left { "+(leftWidthPercent>0?"width: "+leftWidthPercent+"%;":"display: none;")+" } ");
		s.append("#_right { "+(rightWidthPercent>0?"width: "+rightWidthPercent+"%;":"display: none;")+" } ");
		// Extra styles go inside the same media block, after the width rules.
		if(styles!=null) s.append(styles);
		appendResponsiveCSS(maxWidth, false, s.toString());
	}
	// Layout 2 for Mobiles
	public void appendLayout2MobileCSS(int maxWidth, boolean left,  boolean right, String styles) {
		StringBuilder s = new StringBuilder();
		// Below maxWidth the floats and fixed heights are dropped so the regions stack vertically
		// at full width.
		s.append("#_main { width: auto; float: none; } ");
		s.append("#_main, #_top, #_menu, #_bottom, #_left, #_right { height: auto; } ");
		s.append("#_left { "+(left?"width: auto;":"display: none;")+" float: none; } ");
		s.append("#_right { "+(right?"width: auto;":"display: none;")+" float: none; } ");
		if(styles!=null) s.append(styles);
		appendResponsiveCSS(maxWidth, false, s.toString());
	}
	
	
	/*
	 * Layout HTML elements
	 */
	public void appendLayoutHTML(String main, String left, String right, String top, String menu, String bottom) {
		// Calls the full form with no resize handles and no toggles.
		appendLayoutHTML(main, left, false, null, right, false, null, top, menu, bottom);
	}
	public void appendLayoutHTML(String main, String left, boolean leftresize, String lefttgl, String right, boolean rightresize, String righttgl, String top, String menu, String bottom) {
		StringBuilder h = new StringBuilder();
		
		// One hidden mask is written when either side can be resized, before the layout container.
		if (leftresize || rightresize) h.append("<div id=\"_resizemask\" style=\"display: none;\"></div>\n");

		h.append("<div id=\"_layout\">\n");
		
		// A null section is left out entirely, while an empty string still writes an empty
		// element. Section contents are inserted as given.
		if (top!=null) h.append("<header id=\"_top\">"+top+"</header>\n");
		if (menu!=null) h.append("<nav id=\"_menu\">"+menu+"</nav>\n");
		
		if (left!=null) {
			h.append("<aside id=\"_left\">"+left+"</aside>\n");
			// The resize handle and the toggle are written only when the left panel itself is
			// present.
			if (leftresize) h.append("<div id=\"_leftresize\"></div>");
			// Only the toggle label goes through Tool.toHTML.
			if (lefttgl!=null) h.append("<div id=\"_lefttgl\"><span>"+Tool.toHTML(lefttgl)+"</span></div>");
		}

		// Main is always written, even when it is empty.
		h.append("<section id=\"_main\">"+(main!=null?main:"")+"</section>\n");

		if (right!=null) {
			// On the right the handle and toggle come before the aside, mirroring the left side.
			if (rightresize) h.append("<div id=\"_rightresize\"></div>");
			if (righttgl!=null) h.append("<div id=\"_righttgl\"><span>"+Tool.toHTML(righttgl)+"</span></div>");
			h.append("<aside id=\"_right\">"+right+"</aside>\n");
		}
	
		if (bottom!=null) h.append("<footer id=\"_bottom\">"+bottom+"</footer>\n");
		h.append("</div>");

		appendHTML(h.toString());
	}

	// Use on example:<div id="_lefttgl"><a class="btn btn-xs btn-default" href="javascript: _leftToggle();"><span class="glyphicon glyphicon-menu-left"/></a></div>
	public void appendLayoutLeftRightToggleJS() {
		// Defines global wrappers that call Lanvono.Menu, so that object has to exist when a
		// toggle is used.
		appendJS("function _leftToggle() { Lanvono.Menu.leftToggle(); } function _rightToggle() { Lanvono.Menu.rightToggle(); } ");
	}
	// Use on example: <div id="_leftresize"></div> and <div id="_rightresize"></div>
	public void appendLayoutLeftRightResizeJS() {
		// Same pattern for resizing: the wrappers forward the width and the init call to
		// Lanvono.Menu.
		appendJS("function _leftResize(w) { Lanvono.Menu.leftResize(w); } function _rightResize(w) { Lanvono.Menu.rightResize(w); } function _initLeftRightResize() { Lanvono.Menu.initLeftRightResize(); } ");
		
	}
	
	
	/*
	 * BODY element
	 */
	private String bodyId = null;
	public String getBodyId() { return this.bodyId; }
	public void setBodyId(String id) { this.bodyId = id; }

	private String bodyCSSClass = null;
	public String getBodyCSSClass() { return this.bodyCSSClass; }
	public void setBodyCSSClass(String bodyCSSClass) { this.bodyCSSClass = bodyCSSClass; }
	
	
	/*
	 * Language for HTML element
	 */
	private String language = null;
	public String getLanguage() { return this.language; }
	public void setLanguage(String language) { this.language = language; }

	
	/**
	 * Get HTML starting fragment content
	 * @return HTML starting fragment content
	 */
	public String start() { 
		StringBuilder h = new StringBuilder();
		h.append("<!DOCTYPE html>\n");
		// The lang attribute is added only for a non-empty language.
		h.append("<html"+(Tool.isEmpty(language) ? "" : " lang=\""+language+"\"")+">\n");
		h.append("<head>\n");
		h.append("<title>"+title+"</title>\n");
		
		// Add any IE conditionnal scripts
		h.append(HTMLTool.winIEIncludes(jqplot));

		// The declared charset is the platform encoding, the same default used by
		// appendJSIncludes.
		h.append("<meta charset=\""+Globals.getPlatformEncoding()+"\"/>\n");
		h.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=0\"/>\n");
		
		// Mobile web app tags, the manifest link and icons sized 192, 144, 96 and 48 are written
		// only when a manifest is set. Each icon goes through getFavicon's fallback.
		if (!Tool.isEmpty(manifest)) {
			h.append("<meta name=\"mobile-web-app-capable\" content=\"yes\">\n");
			h.append("<meta name=\"apple-mobile-web-app-capable\" content=\"yes\">\n");
			h.append("<meta name=\"theme-color\" content=\"#707070\"/>\n"); 
			h.append("<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"#707070\"/>\n"); 
			h.append("<link rel=\"manifest\" href=\""+manifest+"\">\n");
			
			h.append("<link rel=\"apple-touch-icon\" sizes=\"192x192\" href=\""+getFavicon(192)+"\">\n");

			h.append("<link rel=\"icon\" sizes=\"192x192\" href=\""+getFavicon(192)+"\">\n");
			h.append("<link rel=\"icon\" sizes=\"144x144\" href=\""+getFavicon(144)+"\">\n");
			h.append("<link rel=\"icon\" sizes=\"96x96\" href=\""+getFavicon(96)+"\">\n");
			h.append("<link rel=\"icon\" sizes=\"48x48\" href=\""+getFavicon(48)+"\">\n");
		}
		
		String favicon = getFavicon(16);
		if (!Tool.isEmpty(favicon)) {
			h.append("<link rel=\"shortcut icon\" href=\""+favicon+"\"/>\n");
		}
		
		// Inline CSS comes first, then the head buffer, then inline JS, so scripts from appendJS
		// follow every include.
		if (!Tool.isEmpty(css)) h.append(HTMLTool.cssBlock(css.toString()));
		if (!Tool.isEmpty(head)) h.append(head);
		if (!Tool.isEmpty(js)) h.append(HTMLTool.jsBlock(js.toString()));

		h.append("</head>\n");
			
		// The id and class attributes are written only when they are non-null, so an empty string
		// still gives an empty attribute.
		h.append("<body" + (bodyId != null ? " id=\"" + bodyId + "\"" : "") + (bodyCSSClass != null ? " class=\"" + bodyCSSClass + "\"" : "") + ">\n");
		return h.toString();
	}

	/**
	 * Get HTML end fragment content
	 * @return HTML end fragment content
	 */
	public String end() { return "\n</body>\n</html>\n"; }
	
	/**
	 * Calls start() again each time, so the output reflects the page state at the moment of the
	 * call.
	 */
	@Override
	public String toString() {
		return start() + (html == null ? "" : html.toString()) + end();
	}
}
