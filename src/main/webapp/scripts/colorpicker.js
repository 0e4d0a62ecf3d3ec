// Colour chooser of a colour field in a popup div: writes #<input>, its swatch #<input>_color and
// the background of its button #<input>_btn
var Lanvono = window.Lanvono || {};
window.Lanvono = Lanvono;

Lanvono.ColorPicker = {
	open: function(popupId, inputId) {
		var p = $(document.getElementById(popupId)), c = $(document.getElementById(popupId + "_content")), input = document.getElementById(inputId);
		if (!p.length) p = c = Lanvono.widgetPopup(null, popupId.replace(/^popup_/, ""), input);
		var t = $("<table class=\"colorpicker\"/>"), h = ["00", "33", "66", "99", "CC", "FF"], tr;
		for (var i = 0; i < 216; i++) {
			if (i % 18 == 0) tr = $("<tr/>").appendTo(t);
			var col = "#" + h[Math.floor(i / 36)] + h[Math.floor(i / 6) % 6] + h[i % 6];
			$("<td class=\"ptr\"/>").css("background-color", col).attr("title", col).data("color", col).appendTo(tr)
				.click(function() { Lanvono.ColorPicker.set(inputId, $(this).data("color")); p.hide(); });
		}
		(c.length ? c : p).empty().append(t);
		var o = input ? $(input).offset() : null;
		if (o && !p.is(":visible")) p.css({ position: "absolute", left: o.left, top: o.top + $(input).outerHeight() + 2, zIndex: 1000 });
		p.show();
	},
	set: function(inputId, col) {
		$(document.getElementById(inputId)).val(col).trigger("change");
		$(document.getElementById(inputId + "_color")).css("background-color", col).attr("bgcolor", col);
		$(document.getElementById(inputId + "_btn")).css("background-color", col);
	}
};
