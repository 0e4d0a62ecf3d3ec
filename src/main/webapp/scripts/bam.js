// BAM dashboard (/ui/ext/BPMDashboard): process, status and metric tabs of charts over a period.
var Lanvono = Lanvono || {};

Lanvono.BAM = {
	tab: 0, keys: [], cols: 2, pal: null, log: false,

	ready: function(tab, keys, cols, pal) {
		this.tab = tab; this.keys = keys || []; this.cols = cols; this.pal = pal;
		this.displayTab(tab);
	},

	state: function() {
		return "period=" + encodeURIComponent($("#period").val() || "") + "&bdate=" + encodeURIComponent($("#bdate").val() || "")
			+ "&edate=" + encodeURIComponent($("#edate").val() || "") + "&tab=" + this.tab + "&cols=" + this.cols + "&pal=" + encodeURIComponent($("#pal").val() || this.pal || "");
	},

	go: function(params) {
		document.location.href = location.pathname + "?" + this.state() + (params ? "&" + params : "");
	},

	displayTab: function(i) {
		var n = this.keys.length + 2;
		for (var t = 0; t < n; t++) {
			$("#tab_" + t + "_on").toggle(t == i);
			$("#tab_" + t + "_off").toggle(t != i);
			$("#tab_" + t).toggle(t == i);
		}
		this.tab = i;
		this.load();
	},

	get: function(action, cbk) {
		$.getJSON(location.pathname + "?action=" + action + "&" + this.state(), cbk);
	},

	load: function() {
		var self = this, i = this.tab;
		if (i == 0) {
			this.get("bamProcess", function(d) { self.process("bam1", "bam2", d); });
			this.get("bamActivity", function(d) { self.activity("bam3", "bam4", d); });
		} else if (i == 1) {
			this.get("bamStatus", function(d) { self.status("sta", d); });
		} else {
			var key = this.keys[i - 2], id = "tab_" + i + "_";
			this.get("bamMetric&metric=" + encodeURIComponent(key), function(d) {
				if (key.charAt(0) == "o") self.status(id, d); else self.activity(id + "1", id + "2", d);
			});
		}
	},

	yAxis: function(label) {
		return [{ type: this.log ? "logarithmic" : "linear", scaleLabel: { display: !!label, labelString: label }, ticks: { beginAtZero: true } }];
	},

	lines: function(id, title, series, data, time) {
		var C = Lanvono.Chart, cols = C.colors(this.pal, series.length), sets = [];
		for (var s = 0; s < series.length; s++) {
			var pts = [];
			for (var k = 0; data[s] && k < data[s].length; k++) pts.push({ x: data[s][k][0], y: data[s][k][1] });
			sets.push({ label: series[s], data: pts, fill: false, borderColor: cols[s], backgroundColor: cols[s], lineTension: 0 });
		}
		C.draw(id, "line", null, sets, { title: { display: true, text: title }, scales: { xAxes: [{ type: time ? "time" : "linear" }], yAxes: this.yAxis() } });
	},

	pie: function(id, title, data) {
		var labels = [], values = [];
		for (var i = 0; data && i < data.length; i++) { labels.push(data[i][0]); values.push(data[i][1]); }
		Lanvono.Chart.draw(id, "pie", labels, [{ data: values, backgroundColor: Lanvono.Chart.colors(this.pal, values.length) }], { title: { display: true, text: title } });
	},

	bars: function(id, title, ticks, series, data, stacked, unit) {
		var C = Lanvono.Chart, cols = C.colors(this.pal, series.length), sets = [];
		for (var s = 0; s < series.length; s++) sets.push({ label: series[s], data: data[s], backgroundColor: cols[s] });
		var y = this.yAxis(unit);
		y[0].stacked = stacked;
		C.draw(id, "bar", ticks, sets, { title: { display: true, text: title }, scales: { xAxes: [{ stacked: stacked }], yAxes: y } });
	},

	process: function(id1, id2, d) {
		if (!d) return;
		var b = d.bubble, sets = [], cols = Lanvono.Chart.colors(this.pal, b ? b[2].length : 0);
		for (var i = 0; b && i < b[2].length; i++)
			sets.push({ label: b[2][i][3], data: [{ x: b[2][i][0], y: b[2][i][1], r: Math.min(30, 4 + b[2][i][2]) }], backgroundColor: cols[i] });
		Lanvono.Chart.draw(id1, "bubble", null, sets, { title: { display: true, text: "Processes" },
			scales: { xAxes: [{ scaleLabel: { display: !!b, labelString: b ? "Duration (" + b[0] + ")" : "" } }], yAxes: this.yAxis(b ? "Time lag (" + b[1] + ")" : "") } });
		var h = d.history;
		this.lines(id2, "History", h ? h[0] : [], h ? h[1] : [], true);
	},

	activity: function(id1, id2, d) {
		if (!d) return;
		this.pie(id1, "Activities", d.status);
		var o = d.owners || { series: [], data: [], ticks: [] };
		this.bars(id2, "Owners", o.ticks, o.series, o.data, true);
	},

	status: function(id, d) {
		if (!d) return;
		this.pie(id + "1", "Status", d.pie);
		var c = d.count || { series: [], data: [] };
		this.lines(id + "2", "Count", c.series, c.data, true);
		var du = d.duration || { ticks: [], data: [] };
		this.bars(id + "3", "Duration (" + du.unit + ")", du.ticks, ["Average", "Max", "Min"], du.data, false);
		var t = d.term || { series: [], data: [] };
		this.lines(id + "4", "Current duration", t.series, t.data, false);
	},

	delTab: function(key) { this.go("deltab=" + encodeURIComponent(key)); },

	addTab: function() {
		var s = $("#metric");
		this.go("addtab=" + encodeURIComponent(s.val()) + "&label=" + encodeURIComponent(s.find("option:selected").text()));
	},

	reload: function() { this.go(); },

	shiftPeriod: function(n) { this.go("shift=" + n); },

	changeCols: function(n) { this.cols = n; this.go(); },

	log10: function() {
		this.log = !this.log;
		$("#log10").val(this.log ? "Log10" : "Linear");
		this.load();
	}
};
