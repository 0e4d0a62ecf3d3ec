// Completion of an input from the values of an object field (/ui/json/obj action=completion)
var Lanvono = window.Lanvono || {};
window.Lanvono = Lanvono;
Lanvono.FieldCompletion = Lanvono.FieldCompletion || {};

Lanvono.FieldCompletion.fcomp = {
	// inputId: element id, input: field input name, obj: object name, append: add to the value
	register: function(inputId, input, obj, append) {
		var e = $(document.getElementById(inputId)), list = null, timer = null;
		if (!e.length) return;
		e.attr("autocomplete", "off");
		function close() { if (list) list.remove(); list = null; }
		function choose(v) {
			var cur = e.val();
			e.val(append ? cur.replace(/[^,;\s]*$/, "") + v : v).trigger("change");
			close();
		}
		function query() {
			var q = append ? e.val().replace(/^.*[,;\s]/, "") : e.val();
			if (!q) return close();
			$.getJSON(Lanvono.UI_ROOT + "/json/obj", { object: obj, action: "completion", input: input.replace(/\./g, "__"), query: q }, function(r) {
				close();
				var items = r && r.response ? r.response.result : null;
				if (!items || !items.length) return;
				var o = e.offset();
				list = $("<ul class=\"completion\"/>").css({ position: "absolute", left: o.left, top: o.top + e.outerHeight(), minWidth: e.outerWidth() });
				$.each(items, function(i, v) {
					$("<li class=\"ptr\"/>").text(v).appendTo(list).mousedown(function(ev) { ev.preventDefault(); choose(v); });
				});
				list.appendTo("body");
			});
		}
		e.on("keyup", function(ev) {
			var k = ev.keyCode, sel = list ? list.find("li.sel") : $();
			if (k == 27) return close();
			if (list && (k == 38 || k == 40)) {
				var n = k == 40 ? (sel.length ? sel.next() : list.find("li").first()) : sel.prev();
				sel.removeClass("sel");
				n.addClass("sel");
				return;
			}
			if (k == 13) { if (sel.length) choose(sel.text()); return; }
			clearTimeout(timer);
			timer = setTimeout(query, 300);
		}).on("keydown", function(ev) {
			if (ev.keyCode == 13 && list && list.find("li.sel").length) ev.preventDefault();
		}).on("blur", function() { setTimeout(close, 200); });
	}
};
