// Timesheet page (/ui/obj/timesheet/<Object>?ts=<name>): period navigation, sums of the inputs,
// resource chart and Gantt chart. The page fills sums, maxs, maxByCell and styles.
var Lanvono = Lanvono || {};

Lanvono.Timesheet = {
	sums: [],
	maxs: [],
	maxByCell: false,
	styles: [],

	gotoView: function(url, msg) {
		if (window.hasChanged && !confirm(Lanvono.Tools.T(msg))) return;
		window.hasChanged = false;
		document.location.href = url;
	},

	doAction: function(action, formId) {
		$("#tsaction").val(action);
		if (action == "save") $("#tspgantt").val(Lanvono.Timesheet.ganttChanges());
		window.hasChanged = false;
		$("#" + formId)[0].submit();
	},

	number: function(v) {
		var n = parseFloat(String(v || "").replace(",", "."));
		return isNaN(n) ? 0 : n;
	},

	show: function(id, v) {
		$("#" + id + " p").html(v ? String(Math.round(v * 100) / 100) : "&nbsp;");
	},

	// An input f<k>c<j>l<i> changed: its line, column and grand totals are computed again
	updateSums: function(f) {
		var m = /f(\d+)c(\d+)l(\d+)/.exec(f.name || f.id || "");
		if (!m) return;
		window.hasChanged = true;
		var k = m[1], j = m[2], i = m[3], self = this, form = f.form || document, line = 0, col = 0, total = 0;
		$(form).find("[name^=f" + k + "c]").each(function() {
			var p = /f\d+c(\d+)l(\d+)/.exec(this.name), v = self.number(this.value);
			if (!p) return;
			if (p[2] == i) line += v;
			if (p[1] == j) col += v;
			total += v;
		});
		if (this.sums[k]) this.sums[k][i] = line;
		this.show("lt_" + k + "_" + i, line);
		this.show("ct_" + k + "_" + j, col);
		this.show("tt_" + k, total);
		var max = this.maxs[k] || 0;
		if (max > 0) {
			var over = this.maxByCell ? this.number(f.value) > max : col > max;
			$(this.maxByCell ? $(f).closest("td") : $("#ct_" + k + "_" + j)).toggleClass("tssumko", over);
		}
	},

	toggle: function() {
		$("#tsfixed td.tsres2, #tsfixed td.tsres1").toggle();
		this.align();
	},

	// The labels (table#tsfixed) and the inputs (#tswrap) are two tables: each row of one gets
	// the height of the same row of the other, both from the top
	align: function() {
		var g = $("#tswrap > table > tbody > tr").css("height", ""), f = $("table#tsfixed > tbody > tr").css("height", "");
		$("#tswrap, div#tsfixed").parent("td").css("vertical-align", "top");
		f.each(function(i) {
			if (i >= g.length) return;
			var h = Math.max($(this).outerHeight(), g.eq(i).outerHeight());
			$(this).css("height", h);
			g.eq(i).css("height", h);
		});
	},

	// The block answers its HTML, or {html, js} with the chart script of HTML charts
	resourceChart: function(url) {
		$.get(url, function(r) {
			var o = null;
			try { o = typeof r == "string" && r.charAt(0) == "{" ? JSON.parse(r) : null; } catch (e) {}
			$("#tsresourcechart").html(o ? o.html : r);
			if (o && o.js) $.globalEval(o.js);
		}, "text");
	},

	gantt: null,

	ganttChart: function(url) {
		$.getJSON(url, function(g) {
			Lanvono.Timesheet.gantt = g;
			Lanvono.Timesheet.drawGantt();
		});
	},

	// Gantt: one row per node, its blocks placed on the period columns; a block dragged moves
	drawGantt: function() {
		var g = this.gantt, div = $("#tsganttchart");
		if (!g || !g.data) { div.empty(); return; }
		var n = g.period.length, w = 24, h = "<table class=\"gantt\"><tr><th></th>";
		for (var i = 0; i < n; i++) h += "<th class=\"ganttday\" title=\"" + g.period[i].day + "\">" + g.period[i].day.substring(8) + "</th>";
		h += "</tr>";
		var rows = function(node, depth) {
			for (var c = 0; node.children && c < node.children.length; c++) {
				var ch = node.children[c];
				h += "<tr><td class=\"ganttlabel\" style=\"padding-left:" + (depth * 12) + "px\">" + ch.label + "</td><td colspan=\"" + n + "\" class=\"ganttrow\" style=\"position:relative;width:" + (n * w) + "px\">";
				for (var b = 0; ch.blocks && b < ch.blocks.length; b++) {
					var bl = ch.blocks[b];
					h += "<div class=\"ganttblock\" data-node=\"" + ch.id + "\" data-block=\"" + b + "\" title=\"" + (bl.title || "") + "\" style=\"position:absolute;top:2px;height:14px;background:#6baed6;left:"
						+ (bl.offset * w) + "px;width:" + Math.max(bl.size * w, 4) + "px\">" + (bl.label || "") + "</div>";
				}
				h += "</td></tr>";
				rows(ch, depth + 1);
			}
		};
		rows(g.data, 0);
		div.html(h + "</table>");
		if (!g.props || !g.props.dragX) return;
		div.find("div.ganttblock").mousedown(function(e) {
			var el = $(this), x0 = e.pageX, l0 = parseFloat(el.css("left"));
			$(document).on("mousemove.gantt", function(ev) { el.css("left", Math.max(0, l0 + ev.pageX - x0)); })
				.on("mouseup.gantt", function() {
					$(document).off(".gantt");
					var node = Lanvono.Timesheet.findNode(g.data, String(el.data("node"))), bl = node.blocks[el.data("block")];
					bl.offset = Math.round(parseFloat(el.css("left")) / w);
					bl.changed = true;
					window.hasChanged = true;
					el.css("left", bl.offset * w);
				});
			return false;
		});
	},

	findNode: function(node, id) {
		if (node.id == id) return node;
		for (var i = 0; node.children && i < node.children.length; i++) {
			var n = this.findNode(node.children[i], id);
			if (n) return n;
		}
		return null;
	},

	// Moved blocks as the save reads them: b<assign id>;<offset>;<size>;<resource 1>;<resource 2> joined by ':'
	ganttChanges: function() {
		var g = this.gantt, out = [];
		var walk = function(node, parent) {
			for (var b = 0; node.blocks && b < node.blocks.length; b++) {
				var bl = node.blocks[b];
				if (bl.changed) out.push("b" + bl.id + ";" + bl.offset + ";" + bl.size + ";" + (parent ? parent.id : "") + ";" + node.id);
			}
			for (var c = 0; node.children && c < node.children.length; c++) walk(node.children[c], node);
		};
		if (g && g.data) walk(g.data, null);
		return out.join(":");
	}
};

$(function() { Lanvono.Timesheet.align(); });

function toggleDiv(id) {
	$("#" + id).toggle();
}
