// Charts of the pages that set the charts flag (graphs, crosstabs, timesheet resource chart,
// monitoring, BAM), drawn with Chart.js 2 which the same flag includes before this file.
var Lanvono = Lanvono || {};
Lanvono.UI = Lanvono.UI || {};

Lanvono.Chart = {
	palettes: {
		Base: ["#4e79a7", "#f28e2b", "#e15759", "#76b7b2", "#59a14f", "#edc948", "#b07aa1", "#ff9da7", "#9c755f", "#bab0ac"],
		Pastel: ["#a6cee3", "#b2df8a", "#fb9a99", "#fdbf6f", "#cab2d6", "#ffff99", "#8dd3c7", "#bebada", "#80b1d3", "#fccde5"],
		Strong: ["#1f78b4", "#33a02c", "#e31a1c", "#ff7f00", "#6a3d9a", "#b15928", "#000000", "#008080", "#808000", "#800000"],
		Light: ["#c6dbef", "#c7e9c0", "#fcbba1", "#fdd0a2", "#dadaeb", "#d9d9d9", "#fff7bc", "#ccebc5", "#fde0dd", "#e0f3f8"],
		Bright: ["#ff0000", "#00c000", "#0000ff", "#ffa500", "#ff00ff", "#00c0c0", "#c0c000", "#8000ff", "#ff0080", "#00ff80"],
		Mars: ["#7f2704", "#a63603", "#d94801", "#f16913", "#fd8d3c", "#fdae6b", "#8c2d04", "#cc4c02", "#ec7014", "#fe9929"],
		Sea: ["#08519c", "#3182bd", "#6baed6", "#9ecae1", "#006d2c", "#31a354", "#74c476", "#a1d99b", "#54278f", "#756bb1"],
		Berry: ["#7a0177", "#ae017e", "#dd3497", "#f768a1", "#fa9fb5", "#49006a", "#980043", "#ce1256", "#e7298a", "#df65b0"],
		Fire: ["#bd0026", "#e31a1c", "#fc4e2a", "#fd8d3c", "#feb24c", "#fed976", "#800026", "#b10026", "#f03b20", "#ffeda0"],
		Choco: ["#662506", "#993404", "#cc4c02", "#8c510a", "#bf812d", "#dfc27d", "#543005", "#a6611a", "#d8b365", "#f6e8c3"]
	},

	colors: function(palette, n) {
		var p = this.palettes[palette] || this.palettes[Lanvono.PALETTE] || this.palettes.Sea, c = [];
		for (var i = 0; i < n; i++) c.push(p[i % p.length]);
		return c;
	},

	// Draws a Chart.js chart in the div (a canvas is put in it); an earlier chart of the div is replaced
	draw: function(id, type, labels, datasets, options) {
		var div = document.getElementById(id);
		if (!div || typeof Chart == "undefined") return null;
		if (div._chart) div._chart.destroy();
		$(div).empty();
		if (!$(div).height()) div.style.height = "300px";
		var cv = document.createElement("canvas");
		div.appendChild(cv);
		div._chart = new Chart(cv.getContext("2d"), { type: type, data: { labels: labels, datasets: datasets }, options: $.extend({ responsive: true, maintainAspectRatio: false, animation: false }, options) });
		return div._chart;
	},

	// Chart of the server's chart JSON ({type:'axis'|'pie', title, xaxis, yaxes, series, colors, palette, data})
	plot: function(id, c) {
		if (!c) return null;
		var title = { display: !!c.title, text: c.title };
		if (c.type == "pie") {
			var labels = [], values = [];
			for (var i = 0; c.data && i < c.data.length; i++) { labels.push(c.data[i][0]); values.push(c.data[i][1]); }
			return this.draw(id, "pie", labels, [{ data: values, backgroundColor: c.colors || this.colors(c.palette, values.length) }], { title: title });
		}
		var xa = c.xaxis || {}, series = c.series || [], data = c.data || [], labels = xa.ticks, sets = [];
		var cols = c.colors || this.colors(c.palette, data.length);
		for (var s = 0; s < data.length; s++) {
			var d = data[s], sr = series[s] || {}, pts = [];
			for (var k = 0; k < d.length; k++) pts.push($.isArray(d[k]) ? { x: d[k][0], y: d[k][1] } : d[k]);
			sets.push({ type: sr.bar ? "bar" : "line", label: sr.label || "", data: pts, fill: !!sr.fill, lineTension: 0,
				backgroundColor: cols[s % cols.length], borderColor: cols[s % cols.length], yAxisID: sr.yaxis == "y2axis" ? "y2" : "y1" });
		}
		if (!labels && data.length && data[0].length && !$.isArray(data[0][0])) { labels = []; for (var j = 0; j < data[0].length; j++) labels.push(j + 1); }
		var x = { stacked: !!c.stack, scaleLabel: { display: !!xa.label, labelString: xa.label }, ticks: { maxRotation: Math.abs(xa.rotate || 0) } };
		if (xa.date) x.type = "time";
		else if (!labels) x.type = "linear";
		var y = [];
		for (var a = 0; a < (c.yaxes || [{}]).length; a++) {
			var ya = (c.yaxes || [{}])[a];
			y.push({ id: "y" + (a + 1), position: a ? "right" : "left", stacked: !!c.stack, scaleLabel: { display: !!ya.label, labelString: ya.label }, ticks: { beginAtZero: true } });
		}
		return this.draw(id, "bar", labels, sets, { title: title, legend: { display: !!c.legend }, scales: { xAxes: [x], yAxes: y } });
	},

	// Palette chooser of the crosstab options: a select named "palette" posted with the form
	palette: function(id, current) {
		var h = "<select name=\"palette\">";
		for (var p in this.palettes) {
			h += "<option value=\"" + p + "\"" + (p == (current || Lanvono.PALETTE) ? " selected" : "") + ">" + p + "</option>";
		}
		h += "</select> <span class=\"palette\"></span>";
		var div = $("#" + id).html(h), self = this;
		var show = function() {
			var s = "", c = self.palettes[div.find("select").val()];
			for (var i = 0; i < c.length; i++) s += "<span style=\"display:inline-block;width:12px;height:12px;background:" + c[i] + "\"></span>";
			div.find("span.palette").html(s);
		};
		div.find("select").change(show);
		show();
	}
};

// Graph charts of ObjectGraph: Lanvono.UI.<type>Chart(divId, {title, labels, values})
(function() {
	var series = function(d, type, fill) {
		var sets = [], v = d.values || [], cols = Lanvono.Chart.colors(null, v.length);
		for (var i = 0; i < v.length; i++)
			sets.push({ type: type, label: (d.series && d.series[i]) || "", data: v[i], fill: fill, backgroundColor: cols[i], borderColor: cols[i] });
		return sets;
	};
	var axis = function(type, fill, stacked) {
		return function(id, d) {
			return Lanvono.Chart.draw(id, type, d.labels, series(d, type, fill), { title: { display: !!d.title, text: d.title }, legend: { display: false },
				scales: { xAxes: [{ stacked: stacked }], yAxes: [{ stacked: stacked, ticks: { beginAtZero: true } }] } });
		};
	};
	Lanvono.UI.lineChart = axis("line", false, false);
	Lanvono.UI.areaChart = axis("line", true, false);
	Lanvono.UI.stackAreaChart = axis("line", true, true);
	Lanvono.UI.barChart = axis("bar", false, false);
	Lanvono.UI.stackBarChart = axis("bar", false, true);
	Lanvono.UI.pieChart = function(id, d) {
		return Lanvono.Chart.draw(id, "pie", d.labels, [{ data: d.values, backgroundColor: Lanvono.Chart.colors(null, (d.values || []).length) }], { title: { display: !!d.title, text: d.title } });
	};
})();

// Chart blocks of HTMLTool.htmlChart: div.chart[data-chart]; layout of the dashboards' charts
$(function() {
	$("<style>.monitor_chart, .monitor_text { display: inline-block; vertical-align: top; box-sizing: border-box; padding: 4px; }"
		+ " .monitor_c1 { width: 100%; } .monitor_c2 { width: 49%; } .monitor_c3 { width: 32%; }"
		+ " .monitor_gauge { display: inline-block; width: 16%; height: 140px; } ul.monitor li { display: inline; margin-right: 4px; }</style>").appendTo("head");
	$("div.chart[data-chart]").each(function() {
		try { Lanvono.Chart.plot(this.id, JSON.parse($(this).attr("data-chart"))); } catch(e) { console.log(e); }
	});
});
