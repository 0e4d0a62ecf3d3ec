// Modeler: diagrams of records (Model objects, data in the JSON document mod_doc) drawn in a div:
// nodes from the model template, links between them, moved with the mouse and saved; the
// viewers of a model share their changes through the websocket /ui/modelerevents.
var Lanvono = window.Lanvono || {};
Lanvono.Modeler = Lanvono.Modeler || {};

Lanvono.Models = (function() {
	var models = {}, url = function(p) { return Lanvono.UI_ROOT + "/modeler?" + p; };

	function Model(divId, win) {
		this.divId = divId;
		this.win = win || window;
		this.data = { nodes: [], links: [] };
		this.template = null;
	}

	Model.prototype = {
		$: function(s) { return this.win.$(s); },

		open: function(id) {
			var self = this;
			this.id = id;
			if (!id) return this;
			$.getJSON(url("action=template&id=" + id), function(t) { self.template = t; self.toolbar(); });
			$.getJSON(Lanvono.UI_ROOT + "/json/obj", { object: "Model", inst: "mdl_Model", action: "get", row_id: id }, function(r) { self.docid = r && r.response ? r.response.mod_doc : null; });
			$.get(url("action=open&id=" + id), function(d) {
				try { self.data = (d ? JSON.parse(d) : null) || {}; } catch (e) { self.data = {}; }
				self.data.nodes = self.data.nodes || [];
				self.data.links = self.data.links || [];
				self.draw();
			}, "text");
			return this;
		},

		close: function() { if (this.id) $.get(url("action=close&id=" + this.id)); },

		toolbar: function() {
			var self = this, bar = this.$("#" + this.divId + "_bar"), sel = $("<select class=\"mdltemplate\"/>");
			for (var n in (this.template && this.template.nodes) || {}) $("<option/>").val(n).text(this.template.nodes[n].display).appendTo(sel);
			bar.empty().append(sel)
				.append($("<input type=\"button\" class=\"button\" value=\"" + Lanvono.Tools.T("ADD") + "\"/>").click(function() { self.choose(sel.val()); }))
				.append($("<input type=\"button\" class=\"buttonaction\" value=\"" + Lanvono.Tools.T("SAVE") + "\"/>").click(function() { self.save(); }))
				.append($("<input type=\"button\" class=\"button\" value=\"" + Lanvono.Tools.T("PRINT") + "\"/>").click(function() { openPopup(url("action=print&row_id=" + self.id), "print"); }));
		},

		// Records of a node template chosen in the selection popup, then inserted as nodes
		choose: function(tpl) {
			var t = this.template && this.template.nodes[tpl];
			if (!t) return;
			this.nodeTemplate = tpl;
			Lanvono.UI.popup({ name: "modelselect", url: Lanvono.UI_ROOT + "/obj/reference/" + t.object + "?modeldiv=" + this.divId + "&nav=hide" });
		},

		templateOf: function(obj) {
			if (this.nodeTemplate && this.template.nodes[this.nodeTemplate].object == obj) return this.nodeTemplate;
			for (var n in (this.template && this.template.nodes) || {}) if (this.template.nodes[n].object == obj) return n;
			return null;
		},

		insertNodes: function(nodes) {
			var self = this;
			$.each(nodes, function(i, n) { self.addNode(n.obj, n.id, self.templateOf(n.obj)); });
		},

		insertNodeContents: function(contents) {
			var self = this;
			$.each(contents, function(i, c) { self.addNodeContent(c.obj, c.id, c.template); });
		},

		addNodeContent: function(obj, id, template) {
			this.addNode(obj, id, this.templateOf(obj) || template);
		},

		addNode: function(obj, id, template, cbk) {
			var self = this;
			if (!template) return;
			$.getJSON(url("action=node&id=" + this.id + "&name=" + encodeURIComponent(obj) + "&rowid=" + encodeURIComponent(id) + "&template=" + encodeURIComponent(template)), function(n) {
				if (!n) return;
				var k = self.find(n.object, n.id);
				if (k) $.extend(k, { label: n.label, contents: n.contents });
				else {
					n.x = 20 + (self.data.nodes.length % 5) * 180;
					n.y = 40 + Math.floor(self.data.nodes.length / 5) * 120;
					n.width = 160; n.height = 60;
					self.data.nodes.push(n);
				}
				self.changed(n);
				self.draw();
				if (cbk) cbk(n);
			});
		},

		find: function(obj, id) {
			for (var i = 0; i < this.data.nodes.length; i++) if (this.data.nodes[i].object == obj && this.data.nodes[i].id == id) return this.data.nodes[i];
			return null;
		},

		draw: function() {
			var self = this, div = this.$("#" + this.divId);
			if (!div.length) return;
			if (!this.$("#" + this.divId + "_bar").length) div.before("<div id=\"" + this.divId + "_bar\" class=\"mdlbar\"></div>");
			if (this.template) this.toolbar();
			div.addClass("mdlarea").empty();
			var svg = "<svg class=\"mdllinks\" width=\"100%\" height=\"100%\">";
			$.each(this.data.links, function(i, l) {
				var a = self.data.nodes[l.from], b = self.data.nodes[l.to];
				if (a && b) svg += "<line x1=\"" + (a.x + a.width / 2) + "\" y1=\"" + (a.y + a.height / 2) + "\" x2=\"" + (b.x + b.width / 2) + "\" y2=\"" + (b.y + b.height / 2) + "\"/>";
			});
			div.append(svg + "</svg>");
			$.each(this.data.nodes, function(i, n) {
				var t = (self.template && self.template.nodes && self.template.nodes[n.template]) || {};
				var el = $("<div class=\"mdlnode\"/>").css({ left: n.x, top: n.y, width: n.width, minHeight: n.height, borderColor: t.color || null, borderRadius: t.radius || 0 })
					.append($("<div class=\"mdltitle\"/>").text(n.label || n.object + " " + n.id)).appendTo(div);
				$.each(n.contents || [], function(j, c) {
					if (j > 0) $.each(c.items || [], function(k, it) { $("<div class=\"mdlitem\"/>").text(it.text).appendTo(el); });
				});
				self.drag(el, n, i);
			});
		},

		// A node moved with the mouse; the shift key held on the release links it from the node clicked before
		drag: function(el, n, i) {
			var self = this;
			el.on("mousedown", function(e) {
				var x0 = e.pageX - n.x, y0 = e.pageY - n.y, doc = $(self.win.document);
				doc.on("mousemove.mdl", function(ev) { n.x = Math.max(0, ev.pageX - x0); n.y = Math.max(0, ev.pageY - y0); el.css({ left: n.x, top: n.y }); })
					.on("mouseup.mdl", function(ev) {
						doc.off(".mdl");
						if (ev.shiftKey && self.selected != null && self.selected != i) self.data.links.push({ from: self.selected, to: i });
						self.selected = i;
						self.changed(n);
						self.draw();
					});
				return false;
			});
		},

		// The change is sent to the other viewers of the model
		changed: function(n) {
			this.dirty = true;
			Lanvono.Models.event.send({ modelId: this.id, topic: "change", data: this.data });
		},

		receive: function(m) {
			if (m.topic == "save") this.save();
			else if (m.data) { this.data = m.data; this.draw(); }
		},

		// The Model record is saved with the model data as its document mod_doc
		save: function(cbk) {
			var self = this, doc = btoa(unescape(encodeURIComponent(JSON.stringify(this.data))));
			$.ajax({ url: Lanvono.UI_ROOT + "/json/obj", type: "POST", dataType: "json",
				data: { object: "Model", inst: "mdl_Model", action: "update", row_id: this.id, mod_doc: "id|" + (this.docid || "0") + "|name|model.json|content|" + doc } })
				.done(function(r) {
					var ok = r && r.type != "error";
					if (!ok) Lanvono.UI.errorPopup(r && r.response && r.response.message);
					else { self.dirty = false; self.docid = r.response.mod_doc; }
					if (cbk) cbk(ok);
				});
		}
	};

	var Models = {
		add: function(divId, win) { return (models[divId] = new Model(divId, win)); },
		open: function(divId, id, win) { return this.add(divId, win).open(id); },
		get: function(divId) { return models[divId]; },
		each: function(fn) { for (var d in models) fn(models[d]); },
		reload: function(id) { this.each(function(m) { if (m.id == id) m.open(id); }); },

		// A record was saved: the nodes showing it are refreshed; a new one goes to the model of the div
		update: function(obj, id, divId, isNew) {
			this.each(function(m) {
				if (isNew && divId == m.divId && obj && id) m.addNode(obj, id, m.templateOf(obj));
				else if (obj && id && m.find(obj, id)) m.addNode(obj, id, m.find(obj, id).template);
				else if (!obj) m.open(m.id);
			});
		},

		saveAll: function(fn) {
			var n = 0;
			this.each(function(m) { if (m.dirty) n++; });
			if (!n) return fn && fn();
			this.each(function(m) { if (m.dirty) m.save(function() { if (--n == 0 && fn) fn(); }); });
		},

		event: {
			ws: null,
			start: function() {
				var l = window.location, self = this;
				this.ws = new WebSocket((l.protocol == "https:" ? "wss://" : "ws://") + l.host + Lanvono.UI_ROOT + "/modelerevents");
				this.ws.onmessage = function(e) {
					var m = JSON.parse(e.data), dispatch = function(M) { M.each(function(md) { if (String(md.id) == String(m.modelId)) md.receive(m); }); };
					dispatch(Lanvono.Models);
					// models opened in the work frame
					try { if (window.frame_work && window.frame_work.Lanvono.Models) dispatch(window.frame_work.Lanvono.Models); } catch (x) {}
				};
				this.ws.onclose = function() { self.ws = null; };
			},
			stop: function() { if (this.ws) this.ws.close(); this.ws = null; },
			send: function(m) {
				var t = getTop();
				var ws = this.ws || (t != window && t.Lanvono.Models ? t.Lanvono.Models.event.ws : null);
				if (ws && ws.readyState == 1) ws.send(JSON.stringify(m));
			}
		}
	};
	return Models;
})();

// Print view of a model: the page of the model printed as it is drawn
Lanvono.Modeler.Print = function() {};
Lanvono.Modeler.Print.prototype.print = function() {
	var id = (/row_id=(\d+)/.exec(location.search) || [])[1];
	$("body").append("<div id=\"printModel\"></div>");
	var m = Lanvono.Models.open("printModel", id);
	setTimeout(function() { $(".mdlbar").hide(); window.print(); }, 1000);
	return m;
};
