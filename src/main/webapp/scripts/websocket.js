// Events of the main page through the websocket /ui/events: notifications, logs and the object
// events the page listens to (Lanvono.EventListener), shown in the page.
var Lanvono = window.Lanvono || {};

Lanvono.EventWebSocket = {
	ws: null,
	events: ["notification", "log", "createObject", "updateObject", "deleteObject", "actionObject"],

	start: function(path) {
		var l = window.location, self = this;
		this.ws = new WebSocket((l.protocol == "https:" ? "wss://" : "ws://") + l.host + path);
		this.ws.onopen = function() {
			for (var i = 0; i < self.events.length; i++) self.ws.send("bind:" + self.events[i]);
		};
		this.ws.onmessage = function(e) {
			var m = JSON.parse(e.data);
			if (m.type == "notification") Lanvono.EventListener.notify(m.response);
			else if (m.type == "log") { if (window.console) console.log(m.response); }
			else if (/Object$/.test(m.type)) {
				var r = m.response || {};
				Lanvono.EventListener.fire(m.type.replace(/Object$/, ""), { object: r.object, inst: r.inst, action: r.action, id: r.id }, r.data || r.filters || null);
			}
		};
		this.ws.onclose = function() { self.ws = null; };
	},

	stop: function() {
		if (this.ws) this.ws.close();
		this.ws = null;
	},

	send: function(msg) {
		if (this.ws && this.ws.readyState == 1) this.ws.send(msg);
	}
};
