// Lanvono client tools: frames and navigation, show/hide, page life cycle and its hooks
var Lanvono = window.Lanvono || {};
window.Lanvono = Lanvono;
var hasChanged = false;

Lanvono.Tools = {
	// Translated text of a code (Lanvono.TEXTS of core.js)
	T: function(code) { return Lanvono.TEXTS && Lanvono.TEXTS[code] ? Lanvono.TEXTS[code] : code; },
	stopEvent: function(e) {
		e = e || window.event;
		if (!e) return false;
		if (e.stopPropagation) e.stopPropagation(); else e.cancelBubble = true;
		if (e.preventDefault) e.preventDefault();
		return false;
	},
	error: function(where, e) { if (window.console) console.error(where, e); }
};

// Main page window (the one holding the work frame), from any frame or popup window
function getTop() {
	var w = window;
	try {
		while (w.document.body == null || w.document.body.id != "lanvono-ui") {
			if (w.parent && w.parent != w) w = w.parent;
			else if (w.opener && !w.opener.closed) w = w.opener;
			else return window.top;
		}
	} catch (e) { return window.top; }
	return w;
}

// Loads a URL in a frame or window (a frame name or '_blank' opens a window), asking first when
// the frame's form has unsaved changes (text code of quit) or when a confirmation text is given
function openInFrame(frame, url, quit, confirm) {
	function go() {
		if (url.indexOf(Lanvono.JAVASCRIPT_PREFIX || "javascript:") == 0) return eval(url.substring(11));
		if (typeof frame == "string") return window.open(url, frame);
		if (frame == null) frame = window;
		(frame.contentWindow || frame).location.href = url;
	}
	function leave() {
		var w = typeof frame == "string" || frame == null ? null : (frame.contentWindow || frame);
		var changed = false;
		try { changed = !!quit && w != null && (w.hasChanged || (w.frame_work && w.frame_work.hasChanged)); } catch (e) {}
		if (changed) getTop().Lanvono.UI.okCancelDialog(Lanvono.Tools.T(quit), go);
		else go();
	}
	if (confirm) getTop().Lanvono.UI.okCancelDialog(confirm, leave);
	else leave();
}

// Opens a browser window (print views, downloads)
function openPopup(url, name, height, width, offset) {
	var o = offset || 0, f = [];
	if (height) f.push("height=" + height);
	if (width) f.push("width=" + width);
	if (o) f.push("top=" + o, "left=" + o);
	f.push("resizable=yes", "scrollbars=yes");
	return window.open(url, name || "_blank", f.join(","));
}

function toggleElement(id) { $("#" + id).toggle(); }
function showDiv(id) { $("#" + id).show(); }
function hideDiv(id) { $("#" + id).hide(); }
function showElement(id, display) { var e = document.getElementById(id); if (e) e.style.display = display || "block"; }
function hideElement(id) { var e = document.getElementById(id); if (e) e.style.display = "none"; }

// Collapsible area: <id>_body and its <id>_toggle icon
function toggleArea(id) {
	var b = $("#" + id + "_body").toggle(), i = $("#" + id + "_toggle");
	var src = i.attr("src");
	if (src) i.attr("src", b.is(":visible") ? src.replace("expand", "collapse") : src.replace("collapse", "expand"));
}

// Tabs of an area: shows <id>_<i>, hides the others, switches the header classes
function toggleAreaTab(id, i, n) {
	for (var j = 0; j < n; j++) {
		$("#" + id + "_" + j).toggle(j == i);
		$("#" + id + "_tab" + j).toggleClass("tab_form", j == i).toggleClass("tab_form_off", j != i);
	}
}

// Runs the functions (or global function names) queued in onload_functions
function run_onload_functions() {
	var l = window.onload_functions || [];
	window.onload_functions = [];
	for (var i = 0; i < l.length; i++) {
		try {
			var f = typeof l[i] == "string" ? window[l[i]] : l[i];
			if (typeof f == "function") f();
		} catch (e) { Lanvono.Tools.error("onload", e); }
	}
}

// Public logon zone: login and password must be filled
function default_logon_check(login, pwd) {
	var ok = true;
	$.each([login, pwd], function(i, n) {
		var f = $("form[name='logonform'] [name='" + n + "']");
		if (f.length && !f.val()) { f.addClass("fielderror").focus(); ok = false; }
	});
	return ok;
}

// Page life cycle and the hooks pages define
$(function() {
	if (typeof window._initLeftRightResize == "function") _initLeftRightResize();
	run_onload_functions();
	if (typeof window.page_loaded == "function") page_loaded();
});
$(window).on("beforeunload", function() { if (typeof window.page_beforeunload == "function") return page_beforeunload(); });
$(window).on("unload", function() { if (typeof window.page_unloaded == "function") page_unloaded(); });
$(document).on("keydown", function(e) {
	if (e.which == 27) {
		if (typeof window.page_escpressed == "function") page_escpressed();
		else if (typeof window.default_escpressed == "function") default_escpressed();
	} else if ((e.ctrlKey || e.metaKey) && e.which == 83 && typeof window.default_ctrlspressed == "function") {
		e.preventDefault();
		default_ctrlspressed();
	}
});
