// Monitoring page (/ui/ext/Monitoring): snapshot, history, data, threads, page performances and
// user agents of the platform, refreshed every polling interval while the monitoring runs.
var Lanvono = Lanvono || {};

Lanvono.Monitor = {
	running: false, delay: 60, tab: 0, platform: "all", log: false, tfilter: true, timer: null,

	ready: function(running, delay, tab, platform) {
		this.running = running; this.delay = delay; this.platform = platform;
		this.displayTab(tab);
		var self = this;
		if (running && delay > 0) this.timer = setInterval(function() { self.load(); }, Math.max(delay, 5) * 1000);
	},

	url: function(action, params) {
		return location.pathname + "?action=" + action + "&tab=" + this.tab + "&platform=" + encodeURIComponent(this.platform)
			+ "&date=" + encodeURIComponent($("#mdate").val() || "") + "&hours=" + ($("#hours").val() || "") + (params ? "&" + params : "");
	},

	call: function(action, params, cbk) {
		$.get(this.url(action, params), cbk);
	},

	json: function(action, params, cbk) {
		$.getJSON(this.url(action, params), cbk);
	},

	html: function(action, id, params) {
		this.call(action, params, function(h) { $("#" + id).html(h); });
	},

	go: function(params) {
		document.location.href = location.pathname + "?tab=" + this.tab + "&platform=" + encodeURIComponent(this.platform)
			+ "&date=" + encodeURIComponent($("#mdate").val() || "") + "&hours=" + ($("#hours").val() || "") + "&delay=" + encodeURIComponent($("#mdelay").val() || "") + (params ? "&" + params : "");
	},

	displayTab: function(i, platform) {
		if (platform) this.platform = platform;
		for (var t = 0; t < 6; t++) {
			$("#tab_" + t + "_on").toggle(t == i);
			$("#tab_" + t + "_off").toggle(t != i);
			$("#tab_" + t).toggle(t == i);
		}
		$("input[id^=pf_]").removeClass("buttonred");
		// by its id alone: a platform is an endpoint URL, whose ':' and '/' a selector would read
		$(document.getElementById("pf_" + (this.platform == "all" ? "all" : this.platform) + "_" + i)).addClass("buttonred");
		this.tab = i;
		this.load();
	},

	yAxis: function() {
		return [{ type: this.log ? "logarithmic" : "linear", ticks: { beginAtZero: true } }];
	},

	// Series of [time, value] pairs drawn as lines on the times of the first one
	lines: function(id, title, names, series) {
		var C = Lanvono.Chart, cols = C.colors(null, series.length), sets = [], labels = [];
		for (var k = 0; series[0] && k < series[0].length; k++) labels.push(String(series[0][k][0]).substring(11) || series[0][k][0]);
		for (var s = 0; s < series.length; s++) {
			var v = [];
			for (k = 0; k < series[s].length; k++) v.push(series[s][k][1]);
			sets.push({ label: names[s] || "", data: v, fill: false, borderColor: cols[s], backgroundColor: cols[s], lineTension: 0, pointRadius: 0 });
		}
		C.draw(id, "line", labels, sets, { title: { display: true, text: title }, scales: { yAxes: this.yAxis() } });
	},

	history: function(action, id, title, names, from, to) {
		var self = this;
		this.json(action, null, function(d) {
			var s = (d && d.data) || [];
			self.lines(id, title, names.slice(from || 0), s.slice(from || 0, to || s.length));
		});
	},

	pie: function(id, title, data) {
		var labels = [], values = [];
		for (var i = 0; data && i < data.length; i++) { labels.push(data[i][0]); values.push(data[i][1]); }
		Lanvono.Chart.draw(id, "pie", labels, [{ data: values, backgroundColor: Lanvono.Chart.colors(null, values.length) }], { title: { display: true, text: title } });
	},

	load: function() {
		var self = this;
		switch (this.tab) {
		case 0:
			this.html("infos", "infos");
			this.json("gauge", null, function(g) {
				var ids = ["mggrant", "mgobject", "mgprocess", "mgheap", "mgdisk", "mgsql"], titles = ["Grants", "Objects", "Processes", "Heap", "Disk", "SQL (ms)"];
				for (var i = 0; g && i < ids.length; i++)
					Lanvono.Chart.draw(ids[i], "doughnut", ["Used", "Free"], [{ data: [g[i][0], Math.max(0, g[i][1] - g[i][0])], backgroundColor: ["#e15759", "#dddddd"] }],
						{ title: { display: true, text: titles[i] + " " + g[i][0] + "/" + g[i][1] }, legend: { display: false }, rotation: Math.PI, circumference: Math.PI });
			});
			this.json("session", null, function(d) {
				var sets = [], cols = Lanvono.Chart.colors(null, d[1].length);
				for (var i = 0; i < d[1].length; i++) sets.push({ label: "", data: d[1][i], backgroundColor: cols[i] });
				Lanvono.Chart.draw("mctopuser", "bar", d[0], sets, { title: { display: true, text: "Top logins (minutes)" }, legend: { display: false }, scales: { xAxes: [{ stacked: true }], yAxes: [{ stacked: true }] } });
			});
			this.json("memory", null, function(d) {
				Lanvono.Chart.draw("mcmem", "horizontalBar", d[0], [{ label: "Used", data: d[1][0], backgroundColor: "#e15759" }, { label: "Free", data: d[1][1] || [], backgroundColor: "#76b7b2" }],
					{ title: { display: true, text: "User memory" }, scales: { xAxes: [{ stacked: true }], yAxes: [{ stacked: true }] } });
			});
			break;
		case 1:
			this.history("logMemorySession", "mcsession", "Sessions", ["Public", "Private", "Total"]);
			this.history("logMemory", "mcheap", "Memory (Mb)", ["Max", "Allocated", "Used"]);
			this.history("logMemoryCache", "mccache", "Cache", ["Objects", "Grants", "Processes"]);
			this.history("logMemoryCPU", "mccpu", "CPU", ["CPU", "System"]);
			this.history("objectGC", "mcgc", "Objects GC", ["Created", "Freed"]);
			this.history("classes", "mcclass", "Classes", ["Loaded", "Unloaded"]);
			break;
		case 2:
			this.history("logMemoryDisk", "mcdisk", "Disk (Mb)", ["Total", "Free"]);
			this.history("logMemoryDoc", "mcdbdoc", "Documents", ["DBDoc", "Recycle bin", "Export", "Temp", "Index"]);
			this.history("logSql", "sqlcount", "SQL count", ["Count"], 0, 1);
			this.history("logSql", "sqltime", "SQL times", ["Time", "Select user", "Update user", "Select system", "Update system"], 1);
			this.html("logSqlTop", "topsql");
			break;
		case 3:
			this.history("threads", "mcthread", "Threads", ["Threads", "Daemons", "Peak"]);
			this.json("thread", "tfilter=" + this.tfilter, function(d) {
				self.pie("threadpie", "Thread states", d[0]);
				$("#threadlist").html(d[1]);
			});
			break;
		case 4:
			this.displayPerfs();
			this.html("perfsTop", "mcptop");
			break;
		case 5:
			this.json("agents", null, function(d) {
				self.pie("muagpie", "User agents", d[0]);
				$("#muaglist").html(d[1]);
			});
			break;
		}
	},

	start: function() { var self = this; this.call("start", null, function() { self.go(); }); },
	stop: function() { var self = this; this.call("stop", null, function() { self.go(); }); },
	reload: function() { this.go(); },
	changeDate: function(d) { $("#mdate").val(d); this.go(); },
	changeCols: function(n) { this.go("cols=" + n); },

	log10: function() {
		this.log = !this.log;
		$("#log10").val(this.log ? "Log10" : "Linear");
		this.load();
	},

	clear: function() { var self = this; this.call("clear", null, function() { self.load(); }); },
	clearSQL: function() { this.call("clearSQL", null, function() { $("#topsql").html("&nbsp;"); }); },
	forceGC: function() { var self = this; this.call("forceGC", null, function() { self.html("infos", "infos"); }); },
	dumpHeap: function() { this.call("heapdump", null, function(f) { alert(f); }); },

	pageSlider: function(v) { var self = this; this.call("pageSlider", "slider=" + v, function() { self.load(); }); },
	pageClear: function() { var self = this; this.call("pageClear", null, function() { self.load(); }); },
	pageTop: function(c) { this.html("perfsTop", "mcptop", "tops=" + c); },

	displayPerfs: function(service, target, act) {
		var p = service ? "service=" + encodeURIComponent(service) + "&target=" + encodeURIComponent(target) + "&act=" + encodeURIComponent(act) : null, self = this;
		this.json("perfs", p, function(d) {
			var pts = (d.data && d.data[0]) || [], labels = [], values = [];
			for (var i = 0; i < pts.length; i++) { labels.push(pts[i][0] + "s"); values.push(pts[i][1]); }
			Lanvono.Chart.draw(service ? "mcperf" : "mcpage", "bar", labels, [{ label: "Pages", data: values, backgroundColor: "#4e79a7" }],
				{ title: { display: true, text: d.title }, legend: { display: false }, scales: { yAxes: self.yAxis() } });
			if (service) self.html("perfsTop", "mcptop");
		});
	},

	displayStack: function(id) { this.html("stack", "threadstack", "threadId=" + id); },

	interrupt: function(id) {
		var self = this;
		this.call("interrupt", "threadId=" + id, function(h) { $("#threadstack").html(h); self.load(); });
	},

	threadFilter: function() {
		this.tfilter = !this.tfilter;
		this.load();
	}
};
