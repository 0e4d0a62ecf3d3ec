// Object preferences page (/ui/obj/preferences/<Object>): the visible and hidden fields of the
// list and search, the visible and "plus" actions, moved between the two lists and saved.
// The page sets objPrefsURL and objPrefsBtn (the opener's callback run after a save).

function unselect(id) {
	$("#" + id + " option").prop("selected", false);
}

// Moves the selected (or all) options from one list to the other
function prefMove(pref, hide, all) {
	var from = $("#" + pref + (hide ? "vis" : "hid")), to = $("#" + pref + (hide ? "hid" : "vis"));
	from.find(all ? "option" : "option:selected").appendTo(to);
	window.hasChanged = true;
}

// Moves the selected options of the visible list up (-1) or down (1)
function prefUpDown(pref, dir) {
	var opts = $("#" + pref + "vis option:selected");
	if (dir < 0) opts.each(function() { var p = $(this).prev(); if (p.length && !p.is(":selected")) $(this).insertBefore(p); });
	else $(opts.get().reverse()).each(function() { var n = $(this).next(); if (n.length && !n.is(":selected")) $(this).insertAfter(n); });
	window.hasChanged = true;
}

function listClick(hide, all) { prefMove("list", hide, all); }
function searchClick(hide, all) { prefMove("search", hide, all); }
function actionClick(hide, all) { prefMove("action", hide, all); }
function listUpDown(dir) { prefUpDown("list", dir); }
function actionUpDown(dir) { prefUpDown("action", dir); }

// Option values are "<area>:<input>", "search:<input>" or "action:<name>"; area headers "fa<i>" are not stored
function prefValues(id) {
	var v = [];
	$("#" + id + " option").each(function() {
		if (/^fa\d+$/.test(this.value)) return;
		v.push(this.value.substring(this.value.indexOf(":") + 1));
	});
	return v.join(",");
}

// Saves the three preferences as <visible>:<hidden> (or restores the defaults), then reloads the page or calls back the opener
function prefSave(restore) {
	var saves = [], url = objPrefsURL + (objPrefsURL.indexOf("?") < 0 ? "?" : "&");
	var add = function(pref, data) { saves.push($.post(url + "pref=" + pref, { save: restore ? "_restore" : data })); };
	if ($("#listvis").length) add("list", prefValues("listvis") + ":" + prefValues("listhid"));
	if ($("#searchvis").length) add("search", prefValues("searchvis") + ":" + prefValues("searchhid"));
	if ($("#actionvis").length) add("action", ($("input[name=showlabels]").is(":checked") ? "1" : "0") + "," + prefValues("actionvis") + ":" + prefValues("actionhid"));
	$.when.apply($, saves).done(function() {
		window.hasChanged = false;
		if (objPrefsBtn) {
			// objPrefsBtn is the id of the reload button (or of its item in the actions menu) of the list in the work frame
			try { var w = getTop().frame_work; w.$("#" + objPrefsBtn + ",#" + objPrefsBtn.replace("_btn_", "_lnk_")).first().click(); } catch (e) { Lanvono.Tools.error("prefSave", e); }
			prefClose();
		} else prefReload();
	});
}

function prefReload() {
	document.location.reload(true);
}

function prefClose() {
	var t = getTop();
	if (window.parent != window) t.Lanvono.UI.popupClose();
	else if (window.history.length > 1) window.history.back();
}
