// Lanvono UI: popups, dialogs, loading mask, tabs, news ticker, main frame menu and columns.
// Also creates the namespaces the server's inline scripts assign into.
var Lanvono = window.Lanvono || {};
window.Lanvono = Lanvono;
Lanvono.UI = Lanvono.UI || {};
Lanvono.UI.constraints = Lanvono.UI.constraints || {};
Lanvono.TreeView = Lanvono.TreeView || {};
Lanvono.Editor = Lanvono.Editor || {};
Lanvono.Timesheet = Lanvono.Timesheet || {};
Lanvono.calculators = Lanvono.calculators || {};

(function(UI) {
	var popups = [];

	// Modal popup of the page: an iframe on a URL or HTML content. The newest popup has the id ui_popup
	// and its close button ui_popupclose.
	UI.popup = function(o) {
		o = o || {};
		var prev = popups.length ? popups[popups.length - 1] : null;
		if (prev) { prev.attr("id", null); prev.find("#ui_popupclose").attr("id", null); }
		var mask = $('<div class="ui_popupmask"/>').appendTo("body");
		var p = $('<div id="ui_popup" class="ui_popup"/>').attr("data-name", o.name || null).data("mask", mask).appendTo("body");
		if (o.margin != null) p.css({ top: o.margin, left: o.margin, right: o.margin, bottom: o.margin });
		else {
			var w = o.width || Lanvono.POPUP_DEFAULT_WIDTH || 640, h = o.height || Lanvono.POPUP_DEFAULT_HEIGHT || 480;
			p.css({ width: w, height: h, left: "50%", top: "50%", marginLeft: -Math.round(w / 2), marginTop: -Math.round(h / 2) });
		}
		if (o.closeable !== false)
			$('<span id="ui_popupclose" class="ui_popupclose">&times;</span>').click(function() { UI.popupClose(null, null, o.name); }).appendTo(p);
		var body = $('<div class="ui_popupbody"/>').appendTo(p);
		if (o.style) body.attr("style", o.style);
		if (o.url) $('<iframe class="ui_popupframe" frameborder="0"/>').attr("name", o.name || "ui_popupframe").attr("src", o.url).appendTo(body);
		else if (o.content != null) body.append(o.content);
		popups.push(p);
		return p;
	};

	// Closes the popup of that name, else the newest one
	UI.popupClose = function(a, b, name) {
		var i = popups.length - 1;
		if (name) while (i >= 0 && popups[i].attr("data-name") != name) i--;
		if (i < 0) return;
		var p = popups.splice(i, 1)[0];
		p.data("mask").remove();
		p.remove();
		var last = popups.length ? popups[popups.length - 1] : null;
		if (last && !document.getElementById("ui_popup")) {
			last.attr("id", "ui_popup");
			last.children(".ui_popupclose").attr("id", "ui_popupclose");
		}
	};

	UI.popupWindow = function(o) { return openPopup(o.url, o.name || "_blank", o.height, o.width); };

	// Message box with buttons [label, callback]
	function dialog(text, cls, buttons) {
		var c = $('<div class="ui_dialog"/>').addClass(cls), t = $('<div class="ui_dialogtext"/>').html(text).appendTo(c);
		var bar = $('<div class="ui_dialogbuttons"/>').appendTo(c);
		$.each(buttons, function(i, b) {
			$('<button type="button" class="button"/>').text(Lanvono.Tools.T(b[0])).click(function() {
				UI.popupClose(null, null, "ui_dialog");
				if (b[1]) b[1]();
			}).appendTo(bar);
		});
		UI.popup({ name: "ui_dialog", width: 400, height: 180, closeable: false, content: c });
		bar.find("button:first").focus();
		return t;
	}
	UI.okDialog = function(text, cbk) { return dialog(text, "ui_ok", [["OK", cbk]]); };
	UI.okCancelDialog = function(text, cbk) { return dialog(text, "ui_okcancel", [["OK", cbk], ["CANCEL"]]); };
	UI.yesNoDialog = function(text, cbk) { return dialog(text, "ui_yesno", [["YES", cbk], ["NO"]]); };
	UI.errorPopup = function(text) { return dialog(text, "ui_error", [["OK"]]); };

	// Loading mask; the callback runs once the mask is displayed
	UI.showLoading = function(o) {
		if (!$("#ui_loading").length) $('<div id="ui_loading"/>').html(Lanvono.LOADING_IMAGE || "").appendTo("body");
		$("#ui_loading").show();
		if (o && o.callback) setTimeout(o.callback, 10);
	};
	UI.hideLoading = function() { $("#ui_loading").hide(); };
	$(window).on("pageshow", function() { UI.hideLoading(); });

	// Tab strip in #<id>: tabs [{id,label,icon,title,active,activate(s),closeable,close(s,remove),content}]
	UI.tabs = function(id, list) {
		var ctn = $("#" + id).empty().addClass("ui_tabs");
		var bar = $('<div class="ui_tab_bar"/>').appendTo(ctn), contents = $('<div class="ui_tab_contents"/>').appendTo(ctn);
		var tabs = {
			list: [],
			get: function(tid) { for (var i = 0; i < this.list.length; i++) if (this.list[i].id == tid) return this.list[i]; return null; },
			activate: function(tid) {
				$.each(this.list, function(i, s) {
					s.tab.toggleClass("ui_tab_active", s.id == tid);
					s.div.toggle(s.id == tid);
					if (s.id == tid && s.activate) s.activate(s);
				});
			},
			remove: function(tid) {
				var s = this.get(tid);
				if (!s) return;
				s.tab.remove(); s.div.remove();
				this.list.splice($.inArray(s, this.list), 1);
				if (this.list.length) this.activate(this.list[0].id);
			},
			add: function(s) {
				var t = this;
				s.tab = $('<span class="ui_tab"/>').attr("title", s.title || "").appendTo(bar);
				if (s.icon) $('<img class="icon"/>').attr("src", s.icon).appendTo(s.tab);
				$("<span/>").html(s.label || "").appendTo(s.tab).click(function() { t.activate(s.id); });
				if (s.closeable) $('<span class="ui_tab_close">&times;</span>').appendTo(s.tab)
					.click(function() { if (s.close) s.close(s, function() { t.remove(s.id); }); else t.remove(s.id); });
				s.div = $('<div class="ui_tab_content"/>').append(s.content || "").hide().appendTo(contents);
				this.list.push(s);
				if (s.active || this.list.length == 1) this.activate(s.id);
				return s;
			}
		};
		$.each(list || [], function(i, s) { tabs.add(s); });
		return tabs;
	};

	// News ticker: shows the appended items one after the other
	UI.ticker = function(ctn, delay) {
		var items = [], cur = 0, timer = null;
		this.append = function(el) { items.push($(el).hide().appendTo(ctn)); };
		this.start = function() {
			if (!items.length) return;
			items[cur].show();
			if (items.length > 1 && !timer) timer = setInterval(function() {
				items[cur].hide();
				cur = (cur + 1) % items.length;
				items[cur].show();
			}, delay || 5000);
		};
		this.stop = function() { clearInterval(timer); timer = null; };
	};

	// One news item of /json/app?action=news
	UI.news = function(n) {
		var d = $('<div class="newsitem"/>');
		if (n.image && n.image.content) $('<img class="newsimage"/>').attr("src", "data:" + (n.image.mime || "image/png") + ";base64," + n.image.content).appendTo(d);
		$('<div class="newsdate"/>').text(n.date || "").appendTo(d);
		$('<div class="newstitle"/>').text(n.title || "").appendTo(d);
		$('<div class="newscontent"/>').html(n.content || "").appendTo(d);
		return d;
	};
})(Lanvono.UI);

// Main frame: logo, index search, menu, left/right columns
Lanvono.Menu = Lanvono.Menu || {};
$.extend(Lanvono.Menu, {
	nbDomains: 0,
	domains: [],
	goHome: function() { openInFrame(getTop().frame_work, Lanvono.UI_ROOT + "/home", "QUIT_SAVE"); },
	// Header search: the index, or (button of the session search) the objects of the session
	openIndex: function(session) {
		var s = $("#isearch_inp_isearch").val() || "";
		openInFrame(getTop().frame_work, Lanvono.UI_ROOT + "/indexsearch?mode=" + (session === null ? "session" : "index") + "&search=" + encodeURIComponent(s), "QUIT_SAVE");
	},
	toggle: function(side) {
		var c = $("#_" + side), m = $("#_main"), r = $("#_" + side + "resize"), t = $("#_" + side + "tgl");
		var w = c.is(":visible") ? 0 : (c.data("width") || 200);
		if (w == 0) c.data("width", c.outerWidth());
		this.resize(side, w);
		t.toggle(w == 0);
	},
	resize: function(side, w) {
		var c = $("#_" + side), r = $("#_" + side + "resize");
		c.toggle(w > 0).css("width", w);
		r.css(side, w);
		$("#_main").css(side, w + (r.is(":visible") ? r.outerWidth() : 0));
	},
	leftToggle: function() { this.toggle("left"); },
	rightToggle: function() { this.toggle("right"); },
	leftResize: function(w) { this.resize("left", w); },
	rightResize: function(w) { this.resize("right", w); },
	// Dragging the column handles resizes the columns (the mask keeps the frames from taking the mouse)
	initLeftRightResize: function() {
		var m = this;
		$("#_lefttgl").click(function() { m.leftToggle(); });
		$("#_righttgl").click(function() { m.rightToggle(); });
		$.each(["left", "right"], function(i, side) {
			$("#_" + side + "resize").on("mousedown", function(e) {
				var mask = $("#_resizemask").show(), x0 = e.pageX, w0 = $("#_" + side).outerWidth();
				mask.on("mousemove", function(e) {
					var w = side == "left" ? w0 + e.pageX - x0 : w0 - e.pageX + x0;
					if (w >= 0) m.resize(side, w);
				}).on("mouseup mouseleave", function() { mask.off("mousemove mouseup mouseleave").hide(); });
				return false;
			});
		});
	},
	// Domain i of the menu: split menus (domain names on top) show its items alone, others expand/collapse it
	domainToggle: function(i) {
		if (!$("#d_menudomain_" + i).length) return $("#d_menu_" + i).toggle();
		for (var j = 0; j < this.nbDomains; j++) {
			$("#d_menudomain_" + j).attr("class", j == i ? "menu_domain_split_selected" : "menu_domain_split");
			$("#d_menu_" + j).toggle(j == i);
		}
	},
	itemClick: function(item, e) {
		var url = $(item).attr("data-url"), target = $(item).attr("data-target");
		Lanvono.Tools.stopEvent(e);
		if (!url) return;
		$(".menu_item_current").removeClass("menu_item_current");
		$(item).addClass("menu_item_current");
		var f = !target || target == "_work" || target == "frame_work" ? getTop().frame_work
			: target == "_top" ? getTop() : target == "_blank" ? "_blank" : target == "_parent" ? window.parent
			: target == "_self" ? window : getTop()[target.indexOf("frame") == 0 ? target : "frame" + (target.charAt(0) == "_" ? "" : "_") + target];
		openInFrame(f, url, "QUIT_SAVE");
	},
	submenuToggle: function(img, e) {
		Lanvono.Tools.stopEvent(e);
		var d = $("#" + $(img).attr("data-submenu")).toggle(), src = $(img).attr("src");
		if (src) $(img).attr("src", d.is(":visible") ? src.replace("btn_plus", "btn_minus") : src.replace("btn_minus", "btn_plus"));
	}
});

// Header: show or hide a row (sub-header)
function toggleRow(id) { $("#" + id).toggle(); }
