// Crosstab options: the axis blocks (div.ctaxis) are dragged between the column, line and value
// docks; the drop sets the axis type select and the axis orders that the "option" action reads.
var Lanvono = Lanvono || {};

Lanvono.CrosstabDragDrop = function() {
	var dragged = null, types = { ctdockcolumn: "C", ctdockline: "L", ctdockvalue: "V" };
	var typeOf = function(td) {
		for (var c in types) if ($(td).hasClass(c)) return types[c];
		return null;
	};
	var renumber = function(td) {
		$(td).find("div.ctaxis").each(function(i) { $(this).find("input[name^=axisorder_]").val(i + 1); });
	};
	$("div.ctaxis").attr("draggable", "true").css("cursor", "move").each(function() {
		this.addEventListener("dragstart", function(e) {
			dragged = this;
			e.dataTransfer.effectAllowed = "move";
			e.dataTransfer.setData("text", "ctaxis");
		});
	});
	$("td.ctdock").each(function() {
		var td = this, type = typeOf(td);
		if (!type) return;
		td.addEventListener("dragover", function(e) {
			if (dragged && ($(dragged).data("dock") || "").indexOf(type) >= 0) e.preventDefault();
		});
		td.addEventListener("drop", function(e) {
			e.preventDefault();
			if (!dragged) return;
			var from = $(dragged).closest("td")[0], before = null;
			$(td).find("div.ctaxis").each(function() { if (!before && e.clientY < this.getBoundingClientRect().top + this.offsetHeight / 2) before = this; });
			if (before) $(dragged).insertBefore(before); else $(td).append(dragged);
			var sel = $(dragged).find("select[name^=axis_]");
			if (sel.val() && sel.val().charAt(0) != "-") sel.val(type);
			renumber(td);
			if (from != td) renumber(from);
			dragged = null;
		});
	});
};
