// Script editor (/ui/editor): one tab per opened document field (a Script's file, an object's
// script...), edited with ACE; the record is saved with the new document, so that its hooks (the
// compilation of a script) run and tell their errors.
var Lanvono = window.Lanvono || {};

Lanvono.Editor = $.extend(Lanvono.Editor || {}, {
	editors: {},
	modes: { js: "javascript", java: "java", sql: "sql", css: "css", html: "html", xml: "xml", json: "json", text: "text" },

	json: function(svc, data, cbk, method) {
		$.ajax({ url: Lanvono.UI_ROOT + "/json/" + svc, type: method || "GET", data: data, dataType: "json", cache: false })
			.done(function(r) { cbk(r && r.type == "error" ? null : r.response, r); })
			.fail(function() { cbk(null, null); });
	},

	add: function(e) {
		this.editors[e.key] = e;
		// the tab contents are built once every editor is registered
		setTimeout(function() { Lanvono.Editor.init(e); }, 0);
	},

	init: function(e) {
		var div = document.getElementById(e.divid);
		if (!div) return;
		if (e.useace && window.ace) {
			e.editor = ace.edit(div);
			e.editor.setTheme("ace/theme/" + (e.theme || "eclipse"));
			e.editor.getSession().setMode("ace/mode/" + (this.modes[e.type] || "text"));
			e.editor.getSession().setUseWrapMode(!!e.wrap);
			e.editor.setShowInvisibles(!!e.invisibles);
			if (e.keybindings) e.editor.setKeyboardHandler("ace/keyboard/" + e.keybindings);
			$(div).css({ position: "relative", height: "400px" });
		} else {
			// a textarea answers the calls made on an ACE editor
			e.editor = { getValue: function() { return $(div).val(); }, setValue: function(v) { $(div).val(v); },
				getSelectedText: function() { return div.value.substring(div.selectionStart, div.selectionEnd); } };
		}
		this.load(e);
	},

	// The document of the record field: its id is the field value
	load: function(e) {
		this.json("obj", { object: e.obj, inst: e.inst, action: "get", row_id: e.rowid }, function(r) {
			var item = r ? (r.item || r) : null;
			e.docid = item ? item[e.field] : null;
			if (!e.docid) return Lanvono.Editor.loaded(e, "");
			Lanvono.Editor.json("app", { action: "readdocument", id: e.docid }, function(d) {
				Lanvono.Editor.loaded(e, d && d.content ? Lanvono.Editor.decode(d.content) : "");
				if (d) e.docname = d.name;
			});
		});
	},

	loaded: function(e, text) {
		e.editor.setValue(text, -1);
		e.changed = false;
		if (e.editor.on) e.editor.on("change", function() { Lanvono.Editor.setChanged(e, true); });
		else $("#" + e.divid).on("input", function() { Lanvono.Editor.setChanged(e, true); });
	},

	setChanged: function(e, c) {
		e.changed = c;
		window.hasChanged = false;
		for (var k in this.editors) if (this.editors[k].changed) window.hasChanged = true;
		$("#changed_" + e.tabid).html(c ? "* " : "");
	},

	decode: function(b64) { return decodeURIComponent(escape(atob(b64))); },
	encode: function(text) { return btoa(unescape(encodeURIComponent(text))); },

	get: function(key) { return this.editors[key]; },

	displayTab: function(key) {
		$.get(location.pathname + "?action=tab&key=" + encodeURIComponent(key));
		var e = this.editors[key];
		if (e && e.editor && e.editor.resize) e.editor.resize();
	},

	closeTab: function(key, rm) {
		var e = this.editors[key], self = this;
		var close = function() {
			$.getJSON(location.pathname + "?action=deltab&key=" + encodeURIComponent(key), function(r) {
				delete self.editors[key];
				if (rm) rm();
				if (r && r.url) document.location.href = r.url;
			});
		};
		if (e && e.changed) Lanvono.UI.okCancelDialog(Lanvono.Tools.T("QUIT_SAVE"), close);
		else close();
	},

	// The record is saved with its document field as id|<doc id>|name|<name>|content|<base64>
	save: function(key, back) {
		var e = this.editors[key], self = this;
		if (!e) return;
		var name = e.docname || (e.filename || e.title || "script") + (e.type && !/\.\w+$/.test(e.filename || "") ? "." + e.type : "");
		var item = { object: e.obj, inst: e.inst, action: "update", row_id: e.rowid };
		item[e.field] = "id|" + (e.docid || "0") + "|name|" + name + "|content|" + this.encode(e.editor.getValue());
		Lanvono.UI.showLoading();
		this.json("obj", item, function(u, r) {
			Lanvono.UI.hideLoading();
			var err = self.errors(r);
			if (err) return Lanvono.UI.errorPopup(err);
			if (u && u[e.field]) e.docid = u[e.field];
			e.docname = name;
			self.setChanged(e, false);
			if (back && back != "none") document.location.href = back;
		}, "POST");
	},

	// Error messages of a JSON answer (the record hooks' errors, e.g. a compilation failure)
	errors: function(r) {
		if (!r) return Lanvono.Tools.T("ERROR");
		if (r.type == "error") {
			var m = r.response && r.response.message;
			return typeof m == "string" ? m : JSON.stringify(m);
		}
		return null;
	},

	close: function(back) {
		var go = function() { window.hasChanged = false; if (back && back != "none") document.location.href = back; };
		if (window.hasChanged) Lanvono.UI.okCancelDialog(Lanvono.Tools.T("QUIT_SAVE"), go);
		else go();
	},

	doc: function(html, title) {
		Lanvono.UI.popup({ name: "editordoc", content: $("<div class=\"javadoc\" style=\"overflow:auto;height:100%\"/>").html("<h3>" + title + "</h3>" + html) });
	},

	javadoc: function(cls) {
		cls = $.trim(cls || "");
		if (!cls) return;
		$.getJSON(Lanvono.UI_ROOT + "/javadoc?format=json&class=" + encodeURIComponent(cls), function(d) {
			if (!d || d.error) return Lanvono.UI.errorPopup((d && d.error) || cls);
			var h = "<p>" + (d.comment || "") + "</p><ul>";
			for (var i = 0; d.methods && i < d.methods.length; i++) h += "<li class=\"mono\">" + (d.methods[i].signature || d.methods[i].name) + "</li>";
			Lanvono.Editor.doc(h + "</ul>", d.name || cls);
		});
	},

	jsdoc: function(name) {
		name = $.trim(name || "");
		if (!name) return;
		// members of the class as the completion of the editor lists them
		$.getJSON(location.pathname + "?action=completion&class=" + encodeURIComponent(name), function(l) {
			var h = "";
			for (var i = 0; l && i < l.length; i++) h += "<div>" + l[i].docHTML + "</div>";
			Lanvono.Editor.doc(h || Lanvono.Tools.T("NO_DATA"), name);
		});
	}
});
