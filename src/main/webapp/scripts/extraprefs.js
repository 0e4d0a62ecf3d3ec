// Chooser of the extra zones of the home view (/ui/extrapreferences): zones shown or hidden and
// their order, saved as the user's preference; the main page's extra zone is then reloaded.
// The page sets extraPrefsURL.

function chooserClick(hide, all) {
	var from = $(hide ? "#vis" : "#hid"), to = $(hide ? "#hid" : "#vis");
	from.find(all ? "option" : "option:selected").appendTo(to);
}

function chooserUpDown(dir) {
	var opts = $("#vis option:selected");
	if (dir < 0) opts.each(function() { var p = $(this).prev(); if (p.length && !p.is(":selected")) $(this).insertBefore(p); });
	else $(opts.get().reverse()).each(function() { var n = $(this).next(); if (n.length && !n.is(":selected")) $(this).insertAfter(n); });
}

function chooserSave(restore) {
	var list = $("#vis option").map(function() { return this.value; }).get().join(",");
	$.post(extraPrefsURL, { pref: "extra", save: restore ? "_restore" : list }, function() {
		chooserReload();
		chooserClose();
	});
}

// The extra zone of the main page is drawn again with the saved preference
function chooserReload() {
	var t = getTop(), z = t.$("#_right");
	if (z.length) z.load(extraPrefsURL + (extraPrefsURL.indexOf("?") < 0 ? "?" : "&") + "reload=true");
	else document.location.reload(true);
}

function chooserClose() {
	var t = getTop();
	if (window.parent != window) t.Lanvono.UI.popupClose();
	else if (t.frame_work && t.frame_work != window) t.Lanvono.Menu.goHome();
}
