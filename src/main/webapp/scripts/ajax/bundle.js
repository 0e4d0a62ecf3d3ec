// Lanvono JSON client: Lanvono.Application and its business-object proxies on the
// <gateway>/json/app and <gateway>/json/obj services (gateway from core.js: ui, or json for the public grant)
var Lanvono = window.Lanvono || {};
window.Lanvono = Lanvono;

Lanvono.Application = (function() {
	function url(svc) {
		return (Lanvono.ROOT || "") + (Lanvono.GATEWAY == "uipublic" ? "" : "/" + (Lanvono.GATEWAY || "ui")) + "/json/" + svc;
	}
	// Calls a JSON service, hands the "response" member of the answer to the callback
	function call(svc, params, cbk, method) {
		return $.ajax({ url: url(svc), type: method || "GET", data: params, dataType: "json", cache: false })
			.done(function(r) {
				if (r && r.type == "error") return app.error(r.response);
				if (cbk) cbk(r ? r.response : null);
			})
			.fail(function(x, s, e) { app.error(s + " " + (e || "")); });
	}

	// Business object proxy on /json/obj
	function BusinessObject(name, inst) {
		this.name = name;
		this.inst = inst || "js_" + name;
		this.filters = {};
		this.list = [];
		this.metadata = null;
	}
	BusinessObject.prototype = {
		call: function(action, params, cbk, method) {
			return call("obj", $.extend({ object: this.name, inst: this.inst, action: action }, params), cbk, method);
		},
		getName: function() { return this.name; },
		getInstanceName: function() { return this.inst; },
		getMetaData: function(cbk) {
			var o = this;
			return this.call("metadata", null, function(m) { o.metadata = m; if (cbk) cbk(m); });
		},
		search: function(cbk, filters) {
			var o = this;
			if (filters) this.filters = filters;
			return this.call("search", this.filters, function(r) { o.list = r && r.list ? r.list : r; if (cbk) cbk(o.list); });
		},
		get: function(cbk, rowId) { return this.call("get", { row_id: rowId }, cbk); },
		update: function(cbk, item) { return this.call("update", item, cbk, "POST"); },
		create: function(cbk, item) { return this.call("create", item, cbk, "POST"); },
		del: function(cbk, item) { return this.call("delete", item, cbk, "POST"); },
		getParameter: function(cbk, name) { return this.call("getparameter", { name: name }, function(r) { if (cbk) cbk(r ? r.result : null); }); },
		setParameter: function(cbk, name, value) { return this.call("setparameter", { name: name, value: value }, cbk); },
		isRowIdField: function(f) { return f && f.name == "row_id"; },
		isTimestampField: function(f) { return f && /^(created_by|created_dt|updated_by|updated_dt)$/.test(f.name); }
	};

	var app = {
		VIS_BOTH: "B", VIS_FORM: "F", VIS_LIST: "L", VIS_HIDDEN: "H", VIS_READ_ONLY: "R",
		grant: null,
		call: call,
		getBusinessObject: function(name, inst) { return new BusinessObject(name, inst); },
		getNews: function(cbk, opts) {
			return call("app", { action: "news", inline_images: !!(opts && opts.inlineImages) }, cbk);
		},
		getGrant: function(cbk, opts) {
			return call("app", $.extend({ action: "grant" }, opts), function(g) { app.grant = g; if (cbk) cbk(g); });
		},
		getSysParam: function(cbk, name) { return call("app", { action: "sysparam", name: name }, cbk); },
		debug: function() { if (window.console) console.log.apply(console, arguments); },
		error: function(e) { if (window.console) console.error(e); }
	};
	return app;
})();
