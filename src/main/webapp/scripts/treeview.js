// Tree view of a /ui/treeview zone: items from /ui/json/app action=treeview (load, open, close,
// search, next and previous pages), drawn into #tvc_<name>
var Lanvono = window.Lanvono || {};
window.Lanvono = Lanvono;

Lanvono.TreeView = function(name) {
	this.name = name;
	this.call("load", "");
};

(function($) {
	Lanvono.TreeView.prototype.call = function(meth, path, params) {
		var self = this;
		$.getJSON(Lanvono.UI_ROOT + "/json/app", $.extend({ action: "treeview", name: this.name, meth: meth, path: path }, params), function(r) {
			if (!r || r.type == "error" || !r.response || !r.response.result) return;
			var item = r.response.result;
			if (!path) $("#tvc_" + self.name).empty().append(self.draw(item, true));
			else $("#tvc_" + self.name).find("li").filter(function() { return $(this).data("path") === path; }).first().replaceWith(self.draw(item));
		});
	};

	// One item: toggle (when it may have children), icon, label running the item's script
	Lanvono.TreeView.prototype.draw = function(item, root) {
		var self = this, ul = $("<ul class=\"treeview\"/>");
		if (root && !item.label) {
			$.each(item.items || [], function(i, it) { ul.append(self.draw(it)); });
			return ul;
		}
		var li = $("<li class=\"tvitem\"/>").data("path", item.path);
		var tog = $("<span class=\"tvtoggle ptr\"/>").appendTo(li);
		if (item.open) tog.text("-").click(function() { self.call("close", item.path); });
		else if ((item.count !== 0 || item.type == 21) && item.type != 22 && item.type != 23) tog.text("+").click(function() { self.call("open", item.path, { id: item.rowid || "" }); });
		$("<a class=\"tvlabel\" href=\"javascript:;\"/>").text(item.label + (item.count > 0 ? " (" + item.count + ")" : "")).attr("title", item.tip || "")
			.click(function() { if (item.onclick) new Function(item.onclick)(); }).appendTo(li);
		if (item.items && item.items.length) {
			var sub = $("<ul class=\"treeview\"/>").appendTo(li);
			$.each(item.items, function(i, it) { sub.append(self.draw(it)); });
		}
		return root ? ul.append(li) : li;
	};

	Lanvono.TreeView.prototype.search = function(text) { this.call("search", "", { text: text }); };
	Lanvono.TreeView.prototype.next = function(path) { this.call("next", path); };
	Lanvono.TreeView.prototype.previous = function(path) { this.call("prev", path); };
})(jQuery);
