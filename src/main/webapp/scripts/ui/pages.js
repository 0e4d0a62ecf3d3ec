// Tools of every page: the client event bus, the test recorder bar, the feedback form, the
// social notification composer, the place maps and the data-map selector.
var Lanvono = window.Lanvono || {};
window.Lanvono = Lanvono;
Lanvono.UI = Lanvono.UI || {};

// Event bus: object events of the websocket /ui/events, or fired by the server's pages
// (Application.fireEvent) when there is no websocket server; each one is shown in the page
Lanvono.EventListener = {
	listeners: {},
	on: function(event, fn) { (this.listeners[event] = this.listeners[event] || []).push(fn); },
	fire: function(event, target, data) {
		var l = this.listeners[event] || [];
		for (var i = 0; i < l.length; i++) try { l[i](target, data); } catch (e) { Lanvono.Tools.error("event " + event, e); }
		if (target && target.object) this.notify(event + " " + target.object + (target.id ? " #" + target.id : "") + (target.action ? " (" + target.action + ")" : ""));
	},
	notify: function(text) {
		var z = $("#ui_notifications");
		if (!z.length) z = $("<div id=\"ui_notifications\" style=\"position:fixed;right:10px;bottom:10px;z-index:9000\"/>").appendTo("body");
		var n = $("<div class=\"ui_notification\" style=\"background:#333;color:#fff;padding:6px 10px;margin-top:4px;border-radius:3px\"/>").text(text).appendTo(z);
		setTimeout(function() { n.fadeOut(400, function() { n.remove(); }); }, 8000);
	}
};

// In frames, the events websocket of the main page (websocket.js, loaded there) is used
if (!Lanvono.EventWebSocket) Lanvono.EventWebSocket = {
	send: function(msg) {
		var t = getTop();
		if (t != window && t.Lanvono && t.Lanvono.EventWebSocket) t.Lanvono.EventWebSocket.send(msg);
	}
};

// Test recorder bar of the main page and its player
Lanvono.Tester = {
	url: function(p) { return Lanvono.UI_ROOT + "/testcase?" + p; },

	initBar: function(caseId) {
		var self = this;
		this.caseId = caseId || null;
		$("#btn_tester_rec").toggle(!caseId).click(function() { Lanvono.UI.popup({ name: "testcase", width: 700, height: 300, content: $("<div class=\"testcaseform\"/>").load(self.url("")) }); });
		$("#btn_tester_stop, #btn_tester_cancel").toggle(!!caseId);
		$("#btn_tester_stop").click(function() { $.get(self.url("action=stop"), function() { getTop().document.location.reload(true); }); });
		$("#btn_tester_cancel").click(function() { $.get(self.url("action=cancel"), function() { getTop().document.location.reload(true); }); });
		$("#btn_tester_fbk").click(function() { Lanvono.Feedback.open(); });
		if (caseId) {
			$("div.testcase").addClass("recording");
			$("#i_work").on("load", function() { self.record(this.contentWindow); });
		}
	},

	toggleBar: function() { $("#tcasebar").toggle(); },

	beginRecorder: function() {
		var f = $("div.testcaseform"), v = function(n) { return f.find("[name=" + n + "]").val(); };
		$.post(this.url("action=begin"), { name: v("testname"), appId: v("testapp"), runAs: v("testrunas"), desc: v("testdesc") }, function(r) {
			if (r.err) return Lanvono.UI.errorPopup(r.err);
			getTop().document.location.reload(true);
		}, "json");
	},

	// Clicks and changes of the work frame are sent as the events of the current step
	record: function(w) {
		var self = this, path = function(el) {
			if (el.id) return "#" + el.id;
			if (el.name) return el.tagName.toLowerCase() + "[name='" + el.name + "']";
			return null;
		};
		$(w.document).on("change", "input,select,textarea", function() {
			var t = path(this);
			if (t) $.post(self.url("action=event"), { type: "change", target: t, form: this.form ? this.form.id || this.form.name : "", value: $(this).val(), top: false });
		}).on("click", "input[type=button],input[type=submit],button,a", function(e) {
			var t = path(this);
			if (t) $.post(self.url("action=event"), { type: "click", target: t, form: this.form ? this.form.id || this.form.name : "", value: "", top: false, x: e.pageX, y: e.pageY });
		});
	},

	steps: function(caseId, cbk) {
		$.getJSON(Lanvono.UI_ROOT + "/json/obj", { object: "ALMTestCaseStep", inst: "tester_steps", action: "search", ALMTestStepCaseId: caseId }, function(r) {
			var l = (r && r.response && r.response.list) || [];
			l.sort(function(a, b) { return parseInt(a.ALMTestStepNum, 10) - parseInt(b.ALMTestStepNum, 10); });
			cbk(l);
		});
	},

	// Each step requests its page in the work frame (or the given window) with its recorded
	// parameters, then replays its events; the last click of a step that another step follows
	// made that step's request, which is replayed from its own parameters
	play: function(steps, win, delay, done) {
		var i = 0, frame = win || getTop().frame_work;
		var next = function() {
			if (i >= steps.length) return done(true);
			var s = steps[i++], ev = [], p = {};
			try { ev = JSON.parse(s.ALMTestStepEvents || "[]"); p = JSON.parse(s.ALMTestStepParams || "{}"); } catch (e) {}
			var loaded = function() {
				$(frame.frameElement || frame).off("load.tester");
				setTimeout(function() {
					try {
						for (var k = 0; k < ev.length; k++) {
							var el = frame.$ ? frame.$(ev[k].target) : $();
							if (ev[k].type == "change") el.val(ev[k].value).change();
							else if (ev[k].type == "click" && (k < ev.length - 1 || i >= steps.length)) el.click();
						}
					} catch (e) { return done(false); }
					next();
				}, delay || 500);
			};
			if (!s.ALMTestStepLocation) return next();
			$(frame.frameElement || frame).on("load.tester", loaded);
			var d = frame.document, f = $("<form method=\"post\"/>", d).attr("action", s.ALMTestStepLocation);
			$.each(p, function(n, v) {
				$.each($.isArray(v) ? v : [v], function(j, x) { if (x == null || typeof x != "object") $("<input type=\"hidden\"/>", d).attr("name", n).val(x).appendTo(f); });
			});
			if ($.isEmptyObject(p)) frame.location.href = s.ALMTestStepLocation;
			else f.appendTo(d.body)[0].submit();
		};
		next();
	},

	playTestCase: function(caseId) {
		var self = this;
		this.steps(caseId, function(l) {
			self.play(l, null, 1000, function() { $.get(self.url("action=stop")); Lanvono.EventListener.notify("Test case " + caseId + ": " + l.length + " steps played"); });
		});
	},

	// Played from the main page, which the work frame's pages do not unload
	runTestCase: function(caseId, runId, delay) {
		var self = this, t = getTop();
		if (t != window && t.Lanvono.Tester) return t.Lanvono.Tester.runTestCase(caseId, runId, delay);
		this.steps(caseId, function(l) {
			self.play(l, null, delay || 1000, function(ok) { $.get(self.url("action=closeTestCase&status=" + (ok ? "T" : "E") + "&row_id=" + caseId)); });
		});
	}
};

// Feedback form (/ui/feedback, loaded in a popup of the page) with its screenshot editor
Lanvono.Feedback = {
	mode: null,

	open: function() {
		var self = this, c = $("<div class=\"fbkpopup\"/>");
		Lanvono.UI.popup({ name: "feedback", margin: Lanvono.POPUP_DEFAULT_MARGIN, content: c });
		c.load(Lanvono.UI_ROOT + "/feedback", function() { self.init(c); });
	},

	init: function(c) {
		var self = this;
		this.ctn = c;
		$.getJSON(Lanvono.UI_ROOT + "/feedback?action=infos", function(i) {
			var t = "URL: " + (getTop().frame_work ? getTop().frame_work.location.href : location.href) + "\n";
			for (var k in i) { t += k + ":"; for (var j in i[k]) t += " " + j + "=" + i[k][j]; t += "\n"; }
			c.find("[name=context]").val(t);
		});
		// an image pasted in the paste zone becomes the screenshot
		c.find("#fbkpaste").on("paste", function(e) {
			var items = (e.originalEvent.clipboardData || {}).items || [];
			for (var i = 0; i < items.length; i++) if (items[i].type.indexOf("image") == 0) {
				var r = new FileReader();
				r.onload = function() { $("#sc_origin").attr("src", r.result).one("load", function() { self.reset(); }); };
				r.readAsDataURL(items[i].getAsFile());
			}
			return false;
		});
		var cv = c.find("#sc_work"), x0, y0;
		cv.on("mousedown", function(e) { var o = cv.offset(); x0 = e.pageX - o.left; y0 = e.pageY - o.top; })
			.on("mouseup", function(e) { var o = cv.offset(); self.apply(x0, y0, e.pageX - o.left, e.pageY - o.top); });
		this.hide();
	},

	apply: function(x0, y0, x1, y1) {
		var cv = document.getElementById("sc_work"), ctx = cv.getContext("2d"), x = Math.min(x0, x1), y = Math.min(y0, y1), w = Math.abs(x1 - x0), h = Math.abs(y1 - y0);
		if (!this.mode || w < 2 || h < 2) return;
		if (this.mode == "crop") {
			var d = ctx.getImageData(x, y, w, h);
			cv.width = w; cv.height = h;
			ctx.putImageData(d, 0, 0);
		} else if (this.mode == "light") {
			ctx.strokeStyle = "#ffcc00"; ctx.lineWidth = 3; ctx.strokeRect(x, y, w, h);
		} else if (this.mode == "mask") {
			ctx.fillStyle = "#000"; ctx.fillRect(x, y, w, h);
		}
	},

	crop: function() { this.mode = "crop"; },
	light: function() { this.mode = "light"; },
	mask: function() { this.mode = "mask"; },

	reset: function() {
		var img = document.getElementById("sc_origin"), cv = document.getElementById("sc_work");
		if (!img || !cv || !img.naturalWidth) return;
		cv.width = img.naturalWidth; cv.height = img.naturalHeight;
		cv.getContext("2d").drawImage(img, 0, 0);
		$(cv).show(); $("#fbkpaste").hide();
	},

	hide: function() {
		var img = document.getElementById("sc_origin"), has = img && img.naturalWidth > 0;
		var shown = has && !$("#sc_work").is(":visible");
		$("#sc_work").toggle(shown);
		$("#fbkpaste").toggle(!shown);
	},

	send: function() {
		var c = this.ctn || $(document), v = function(n) { return c.find("[name=" + n + "]").val(); }, self = this;
		var data = { fbk_email: v("email"), fbk_type: c.find("[name=type]:checked").val(), fbk_desc: v("desc") + "\n\n" + v("context") };
		var cv = document.getElementById("sc_work");
		if (cv && $(cv).is(":visible") && cv.width > 0) data.screen = cv.toDataURL("image/png").replace(/^data:image\/png;base64,/, "");
		$.post(Lanvono.UI_ROOT + "/feedback?action=send", data, function(r) {
			Lanvono.UI.okDialog(r.msg || r.err || "", r.err ? null : function() { self.close(); });
		}, "json").fail(function(x) { Lanvono.UI.errorPopup(x.responseText); });
	},

	close: function() { Lanvono.UI.popupClose(null, null, "feedback"); }
};

// Social notification composer of the external object SocialNotification
Lanvono.UI.SocialNotification = {
	init: function(params, groups) {
		var d = $("<div class=\"socialnotif\"/>").appendTo("body"), sel = "";
		for (var i = 0; i < groups.length; i++) sel += "<option value=\"" + groups[i].name + "\">" + groups[i].label + "</option>";
		d.html("<p><select name=\"target\"><option value=\"A\">" + Lanvono.Tools.T("ALL") + "</option><option value=\"G\">" + Lanvono.Tools.T("GROUP") + "</option><option value=\"U\">" + Lanvono.Tools.T("USER") + "</option></select>"
			+ " <select name=\"groups\" multiple style=\"display:none\">" + sel + "</select> <input name=\"logins\" style=\"display:none\" placeholder=\"login1,login2\"/></p>"
			+ "<p><input name=\"title\" size=\"60\" placeholder=\"" + Lanvono.Tools.T("TITLE") + "\"/></p><p><textarea name=\"body\" rows=\"5\" cols=\"60\"></textarea></p>"
			+ "<p><input type=\"button\" class=\"buttonaction\" value=\"" + Lanvono.Tools.T("SEND") + "\"/></p>");
		d.find("[name=target]").change(function() { d.find("[name=groups]").toggle(this.value == "G"); d.find("[name=logins]").toggle(this.value == "U"); });
		d.find("input[type=button]").click(function() {
			var logins = $.trim(d.find("[name=logins]").val());
			$.post(location.pathname, { action: "send", title: d.find("[name=title]").val(), body: d.find("[name=body]").val(), target: d.find("[name=target]").val(),
				groups: d.find("[name=groups]").val() || [], logins: logins ? logins.split(/\s*,\s*/) : [] }, function(r) {
				if (r.error) Lanvono.UI.errorPopup(r.error); else Lanvono.UI.okDialog(r.message || Lanvono.Tools.T("OK"));
			}, "json");
		});
	}
};

// Place maps (Google maps): without Google's script the map divs say the map could not be loaded
Lanvono.Gmap = {
	map: null, bounds: null,
	available: function(id) {
		if (window.google && google.maps) return true;
		$("#" + id).addClass("placemap_off").text(Lanvono.Tools.T("MAP_NOT_AVAILABLE"));
		return false;
	},
	initMap: function(id) {
		this.map = null;
		if (!this.available(id)) return;
		this.map = new google.maps.Map(document.getElementById(id), { zoom: 2, center: new google.maps.LatLng(0, 0) });
		this.bounds = new google.maps.LatLngBounds();
	},
	addMarker: function(lat, lng, icon, info) {
		if (!this.map) return null;
		var p = new google.maps.LatLng(lat, lng), m = new google.maps.Marker({ position: p, map: this.map, icon: icon || undefined }), map = this.map;
		if (info) {
			var w = new google.maps.InfoWindow({ content: info });
			m.addListener("click", function() { w.open(map, m); });
		}
		this.bounds.extend(p);
		this.map.fitBounds(this.bounds);
		return m;
	},
	simpleDisplay: function(id, lat, lng, zoom, icon, info) {
		this.initMap(id);
		if (!this.map) return;
		this.addMarker(lat, lng, icon, info);
		this.map.setZoom(zoom || 12);
	}
};

// Data-map selection popup: the values of the form's mapped inputs go with the URL
function openDataMapSelect(form, url, inputs) {
	for (var i = 0; inputs && i < inputs.length; i++) {
		var f = getField(inputs[i], form);
		url += "&" + encodeURIComponent(inputs[i]) + "=" + encodeURIComponent(f ? $(f).val() : "");
	}
	openSelect(form, url);
}
