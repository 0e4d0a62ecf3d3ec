// Calendar page of an object (/ui/obj/calendar/<Object>?field=<date field>), drawn with
// FullCalendar 3; the date picker Lanvono.Calendar itself is in /scripts/ui/tools.js.
var Lanvono = window.Lanvono || {};

// Calendar page: the records of the object drawn on their date field; an event moved is saved
Lanvono.Calendar.display = function(o) {
	var url = Lanvono.UI_ROOT + "/json/obj?object=" + encodeURIComponent(o.object) + "&inst=cal_" + encodeURIComponent(o.object);
	$("#calendar").fullCalendar({
		header: { left: "prev,next today", center: "title", right: "month,agendaWeek,agendaDay" },
		locale: (Lanvono.LANG || "ENU").substring(0, 2).toLowerCase(),
		editable: true,
		events: function(start, end, tz, callback) {
			$.getJSON(url + "&action=search", function(r) {
				var ev = [], list = r && r.response ? r.response.list || [] : [];
				for (var i = 0; i < list.length; i++) {
					var it = list[i], d = it[o.field];
					if (!d) continue;
					ev.push({ id: it.row_id, title: it._label || it.label || it.row_id, start: moment(d.substring(0, 19)), allDay: d.length <= 10 });
					for (var k in it) if (typeof it[k] == "string" && k != o.field && k.indexOf("row_") != 0 && !/_id$/.test(k) && !/_dt$|_by$/.test(k)) { ev[ev.length - 1].title = it[k]; break; }
				}
				callback(ev);
			});
		},
		eventDrop: function(ev, delta, revert) {
			var data = { action: "update", row_id: ev.id };
			data[o.field] = ev.start.format(ev.allDay ? "YYYY-MM-DD" : "YYYY-MM-DD HH:mm:ss");
			$.post(url, data, function(r) { if (!r || r.type == "error") revert(); }, "json").fail(revert);
		},
		eventClick: function(ev) {
			if (typeof openInFrame == "function")
				openInFrame(getTop().frame_work, Lanvono.UI_ROOT + "/obj/form/" + o.object + "?row_id=" + ev.id + "&nav=add", "QUIT_SAVE", null);
		}
	});
};
