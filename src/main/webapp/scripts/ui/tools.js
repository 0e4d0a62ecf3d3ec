// Field widgets of the pages: popup divs of a form and the date / date-time picker
var Lanvono = window.Lanvono || {};
window.Lanvono = Lanvono;

// JS twin of HTMLTool.getFormPopupId
function getFormPopupId(form, name) {
	return (form ? form + "_" : "") + "popup_" + name;
}

function closePopupDiv(id) {
	$(document.getElementById(id)).hide();
}

// Popup div of a form widget (the one of the page, else a floating one), shown near an element
Lanvono.widgetPopup = function(form, name, near) {
	var id = getFormPopupId(form, name), p = $(document.getElementById(id));
	if (!p.length) p = $("<div class=\"popup\"><div id=\"" + id + "_content\" class=\"popupcontent\"></div></div>").attr("id", id).appendTo("body");
	var o = near ? $(near).offset() : null;
	if (o) p.css({ position: "absolute", left: o.left, top: o.top + $(near).outerHeight() + 2, zIndex: 1000 });
	p.show();
	var c = $(document.getElementById(id + "_content"));
	return c.length ? c : p;
};

// Date (withTime false) or date-time picker of an input, in the popup <form>_popup_<name>
Lanvono.Calendar = function(form, input, name, withTime) {
	this.form = form;
	this.name = name;
	this.withTime = withTime;
	this.input = document.getElementById((form ? form + "_" : "") + input) || document.getElementById(input)
		|| (form && document.forms[form] ? document.forms[form].elements[input] : null);
	// The form date format is the title of the field's calendar button
	var b = document.getElementById((form ? form + "_" : "") + "btn_" + input);
	this.format = $.trim((b && b.title ? b.title : "dd/MM/yyyy").replace(/\s*hh:mm(:ss)?$/, ""));
};

(function($) {
	function pad(n) { return n < 10 ? "0" + n : "" + n; }

	Lanvono.Calendar.prototype.parse = function(v) {
		var p = $.trim(v || "").split(/[^0-9]+/), o = this.format.replace(/[^dMy]/g, "").replace(/(.)\1+/g, "$1").split("");
		var d = {};
		for (var i = 0; i < o.length && i < p.length; i++) d[o[i]] = parseInt(p[i], 10);
		if (!d.y || !d.M || !d.d) return null;
		return new Date(d.y < 100 ? 2000 + d.y : d.y, d.M - 1, d.d, p[3] ? parseInt(p[3], 10) : 0, p[4] ? parseInt(p[4], 10) : 0);
	};

	Lanvono.Calendar.prototype.toText = function(dt) {
		var s = this.format.replace(/y+/, dt.getFullYear()).replace(/M+/, pad(dt.getMonth() + 1)).replace(/d+/, pad(dt.getDate()));
		return this.withTime ? s + " " + pad(dt.getHours()) + ":" + pad(dt.getMinutes()) + ":00" : s;
	};

	Lanvono.Calendar.prototype.display = function() {
		if (!this.input) return;
		var cur = this.parse($(this.input).val());
		if (!cur) {
			cur = new Date();
			if (Lanvono.DATETIME_ZERO_HOUR) cur.setHours(0, 0, 0, 0);
		}
		this.current = cur;
		this.month = new Date(cur.getFullYear(), cur.getMonth(), 1);
		this.div = Lanvono.widgetPopup(this.form, this.name, this.input);
		this.draw();
	};

	Lanvono.Calendar.prototype.draw = function() {
		var self = this, m = this.month, t = $("<table class=\"calendar\"/>");
		var head = $("<tr/>").appendTo(t);
		$("<td class=\"calnav ptr\">&lt;</td>").click(function() { self.month = new Date(m.getFullYear(), m.getMonth() - 1, 1); self.draw(); }).appendTo(head);
		$("<td colspan=\"5\" class=\"caltitle\"/>").text(m.getFullYear() + "-" + pad(m.getMonth() + 1)).appendTo(head);
		$("<td class=\"calnav ptr\">&gt;</td>").click(function() { self.month = new Date(m.getFullYear(), m.getMonth() + 1, 1); self.draw(); }).appendTo(head);
		var day = new Date(m.getFullYear(), m.getMonth(), 1 - (m.getDay() + 6) % 7), tr;
		for (var i = 0; i < 42; i++) {
			if (i % 7 == 0) tr = $("<tr/>").appendTo(t);
			var same = day.getMonth() == m.getMonth(), cur = day.toDateString() == this.current.toDateString();
			$("<td class=\"calday ptr\"/>").text(day.getDate()).toggleClass("caloff", !same).toggleClass("calsel", cur)
				.data("date", new Date(day.getTime())).click(function() { self.pick($(this).data("date")); }).appendTo(tr);
			day.setDate(day.getDate() + 1);
		}
		if (this.withTime) {
			var sel = $("<select class=\"caltime\"/>"), step = Lanvono.DATETIME_HOUR_STEP || 30, now = this.current.getHours() * 60 + this.current.getMinutes();
			for (var mn = 0; mn < 24 * 60; mn += step)
				$("<option/>").val(mn).text(pad(Math.floor(mn / 60)) + ":" + pad(mn % 60)).prop("selected", mn <= now && now < mn + step).appendTo(sel);
			$("<tr/>").append($("<td colspan=\"7\"/>").append(sel)).appendTo(t);
			this.time = sel;
		}
		this.div.empty().append(t);
	};

	Lanvono.Calendar.prototype.pick = function(d) {
		if (this.time) { var mn = parseInt(this.time.val(), 10); d.setHours(Math.floor(mn / 60), mn % 60, 0, 0); }
		$(this.input).val(this.toText(d)).trigger("change");
		closePopupDiv(getFormPopupId(this.form, this.name));
		this.div.closest(".popup").hide();
	};
})(jQuery);
