// Undo/redo of the user's last changes: title-bar buttons (/ui/undoredo), their lists of actions
// and the patch gadget (/ui/json/app action=undo|redo|getundo|getredo)
var Lanvono = window.Lanvono || {};
window.Lanvono = Lanvono;

Lanvono.UndoRedo = (function($) {
	var list = null;
	function app(params, cbk) {
		$.getJSON(Lanvono.UI_ROOT + "/json/app", params, function(r) { if (r && r.type != "error") cbk(r.response); });
	}
	function run(action, type, num) {
		app({ action: action, type: type, num: num }, function(r) {
			if (r && r.url) openInFrame(getTop().frame_work, r.url);
			else self.refreshUI();
		});
	}
	function toggle(btn, action, type) {
		if (list) return self.hide();
		app({ action: action, type: "user" }, function(r) {
			var o = $(btn).offset();
			list = $("<ul class=\"dropdown-menu undoredo\"/>").css({ display: "block", position: "absolute", left: o.left, top: o.top + $(btn).outerHeight() });
			$.each(r && r.result ? r.result : [], function(i, label) {
				$("<li class=\"dropdown-item ptr\"/>").text(label).appendTo(list).mousedown(function() { self.hide(); run(type, "user", i + 1); });
			});
			list.appendTo("body");
		});
	}
	var self = {
		undo: function(type) { run("undo", type); },
		redo: function(type) { run("redo", type); },
		toggleUndo: function(btn) { toggle(btn, "getundo", "undo"); },
		toggleRedo: function(btn) { toggle(btn, "getredo", "redo"); },
		hide: function() { if (list) list.remove(); list = null; },
		// The buttons sit in the title bar of the page
		refreshUI: function() {
			var t = $(".ui_title_main").first();
			if (!t.length) return;
			var d = $("#ui_undoredo");
			if (!d.length) d = $("<span id=\"ui_undoredo\" class=\"ui_title_buttons\"/>").appendTo(t);
			d.load(Lanvono.UI_ROOT + "/undoredo");
		}
	};
	$(function() { self.refreshUI(); });
	return self;
})(jQuery);
