// Business-object pages (/ui/obj/...): form fields, checks and submits, lists, panels,
// reference selection and the front constraints of the legacy (non responsive) pages.
var Lanvono = window.Lanvono || {};
window.Lanvono = Lanvono;
Lanvono.UI = Lanvono.UI || {};
// A page sets it false when the changes of its form are not to be asked about before leaving
var defaultFormHandleChanges = true;

(function($) {
	var defaultForm = null, formLock = false;

	function formName(form) { return form || defaultForm || Lanvono.DEFAULT_FORM_NAME; }
	function formElement(form) {
		form = formName(form);
		return document.getElementById(form) || document.getElementById("f_" + form) || document.forms[form];
	}
	function T(code) { return Lanvono.Tools && Lanvono.Tools.T ? Lanvono.Tools.T(code) : code; }
	function message(text, cbk) {
		if (Lanvono.UI.okDialog) Lanvono.UI.okDialog(text, cbk);
		else { alert(text); if (cbk) cbk(); }
	}
	// Text of a message "CODE" or "CODE:detail"
	function messageText(msg) {
		var i = msg.indexOf(":");
		return i < 0 ? T(msg) : T(msg.substring(0, i)) + ": " + msg.substring(i + 1);
	}
	function objService(obj, inst, params, cbk) {
		return $.getJSON(Lanvono.UI_ROOT + "/json/obj", $.extend({ object: obj, inst: inst }, params)).done(function(r) {
			if (r && r.type == "error") message(typeof r.response.message == "string" ? r.response.message : T("ERROR"));
			else if (cbk) cbk(r ? r.response : null);
		});
	}
	Lanvono.UI.objService = objService;

	window.setDefaultForm = function(form) { defaultForm = form; };

	// Input of a form by its name (ids are <form>_<name>, names may hold dots or "__")
	window.getField = function(name, form) {
		form = formName(form);
		var e = document.getElementById(form + "_" + name);
		if (!e) {
			var f = formElement(form);
			if (f && f.elements) {
				e = f.elements[name] || f.elements[String(name).replace(/__/g, ".")];
				if (e && !e.tagName && e.length) e = e[0]; // radio group
			}
		}
		if (!e && String(name).indexOf("__") > 0) e = document.getElementById(form + "_" + name.replace(/__/g, "."));
		return e || null;
	};

	window.getFieldValue = function(name, form) {
		var e = getField(name, form);
		if (!e) return null;
		if (e.type == "radio") {
			var r = $(e.form || document).find("input[type=radio]").filter(function() { return this.name == e.name && this.checked; });
			return r.length ? r.val() : "";
		}
		if (e.type == "checkbox") return e.checked ? e.value || "1" : "";
		return $(e).val();
	};

	window.setFieldValue = function(name, value, form) {
		var e = getField(name, form);
		if (!e) return;
		if (e.type == "radio")
			$(e.form || document).find("input[type=radio]").each(function() { if (this.name == e.name) this.checked = this.value == value; });
		else if (e.type == "checkbox") e.checked = !!value && value != "0";
		else $(e).val(value);
		hasChanged = true;
		$(e).trigger("change");
	};

	// Row of a field in a legacy form: <form>_<input>_tr
	function fieldRow(name) {
		var n = String(name).replace(/__/g, ".");
		return $(document.getElementById(formName() + "_" + n + "_tr") || document.getElementById(formName() + "_" + name + "_tr"));
	}
	window.setFieldVisible = function(name, visible) {
		var n = String(name).replace(/__/g, ".");
		fieldRow(name).toggle(!!visible);
		$(document.getElementById(formName() + "_" + n + "_label")).toggle(!!visible);
		$(document.getElementById(formName() + "_" + n + "_input")).toggle(!!visible);
	};
	window.setFieldRequired = function(name, required) {
		var r = fieldRow(name);
		r.find(".workfieldname,.workfield").toggleClass("workrequired", !!required);
		$(getField(name)).toggleClass("required", !!required);
	};
	window.setFieldUpdatable = function(name, updatable) {
		var e = getField(name);
		if (!e) return;
		if (/select|radio|checkbox|file/.test(e.tagName.toLowerCase() + e.type)) $(e.form || document).find("[name='" + e.name + "']").prop("disabled", !updatable);
		else $(e).prop("readonly", !updatable);
	};

	// A field was changed by the user: front constraints of the object, page hook
	window.fieldChanged = function(input, obj, form, extInput) {
		hasChanged = true;
		var f = getField(input + (extInput || ""), form);
		var c = obj && Lanvono.UI.constraints ? Lanvono.UI.constraints[obj] : null;
		if (c) try { c(null, null, { name: String(input).replace(/\./g, "__") }, null, "form"); } catch (e) { if (window.console) console.error(e); }
		if (typeof window.field_changed == "function") window.field_changed(f);
	};

	// Check of one input by field type (1 integer, 2/26 decimal, 0 id) and regular expression
	window.validField = function(type, e, regexp, msg, required) {
		var v = $.trim($(e).val() || ""), ok = true;
		if (v.length > 0) {
			if (type == 0 || type == 1) ok = /^[-+]?\d+$/.test(v.replace(/\s/g, ""));
			else if (type == 2 || type == 26) ok = /^[-+]?(\d+([.,]\d*)?|[.,]\d+)([eE][-+]?\d+)?$/.test(v.replace(/\s/g, ""));
			if (ok && regexp) ok = regexp.test(v);
		}
		$(e).toggleClass("fielderror", !ok || (required && v.length == 0));
		if (!ok && msg) message(messageText(msg), function() { try { e.focus(); } catch (x) {} });
		return ok;
	};

	// Guard before a submit: refused once a submit is on its way
	window.validForm = function(code) {
		if (formLock) { message(T(code)); return false; }
		formLock = true;
		return true;
	};
	$(window).on("pageshow", function() { formLock = false; });
	$(document).on("change", "form :input", function() { if (defaultFormHandleChanges !== false) hasChanged = true; });

	// Hooks an object script may redefine
	window.canSaveForm = function() { return true; };
	window.canSaveAndCloseForm = function() { return true; };
	window.canCloseForm = function() { return true; };

	window.checkHasChanged = function(cbk) {
		if (!hasChanged) return cbk();
		if (Lanvono.UI.okCancelDialog) Lanvono.UI.okCancelDialog(T("QUIT_SAVE"), cbk);
		else if (confirm(T("QUIT_SAVE"))) cbk();
	};

	window.submitForm = function(x, form, method, btnId) {
		var f = formElement(form);
		if (!f) return;
		if (method) f.method = method;
		if (btnId) {
			$(document.getElementById(btnId)).prop("disabled", true);
			// the server tells the pressed button by it (e.g. a state transition)
			var b = $(f).find("input[name=_btnid]");
			(b.length ? b : $('<input type="hidden" name="_btnid"/>').appendTo(f)).val(btnId);
		}
		hasChanged = false;
		if (Lanvono.UI.showLoading) Lanvono.UI.showLoading({ callback: function() { f.submit(); } });
		else f.submit();
	};

	// Form view tabs: show the view panel (loaded once), dim the tab of a hidden one
	window.toggleViewTab = function(obj, form, view, collapsed, mode) {
		var tab = $(document.getElementById(form + "_area_panel_" + view + "_tab"));
		var div = $(document.getElementById(form + "_div_panel_" + view + "_ct"));
		var show = tab.hasClass("tab_ext_off") || !div.is(":visible");
		tab.toggleClass("tab_ext", show).toggleClass("tab_ext_off", !show);
		if (!div.length) return;
		div.toggle(show);
		if (show) {
			$(document.getElementById(form + "_div_panels_ct")).show();
			if (div.is(":empty")) fillDivWithURL(div[0].id, Lanvono.UI_ROOT + "/obj/panel/" + obj + "?row_id=" + encodeURIComponent(getFieldValue("row_id", form) || "")
				+ "&tabs=true&view=" + encodeURIComponent(view) + "&divid=" + encodeURIComponent(div[0].id), true);
		}
	};

	// Creation form of a referenced object in a popup of this page
	window.openCreatePopup = function(url) {
		Lanvono.UI.popup({ url: url, margin: Lanvono.POPUP_DEFAULT_MARGIN });
	};
	// In that popup: save (the saved page then fills the parent field), or close
	window.saveCreatePopup = function(save, close) {
		if (save) {
			getField("action").value = "saveclose";
			if (canSaveAndCloseForm() && validForm("ERR_FORM_LOCK")) submitForm(null, formName(), "POST");
		} else if (close) window.parent.Lanvono.UI.popupClose();
	};

	// Reference selection popup of a form (the popup page calls updateParent then closeSelect)
	window.openSelect = function(form, url) {
		Lanvono.UI.popup({ url: url, margin: Lanvono.POPUP_DEFAULT_MARGIN });
	};
	window.closeSelect = function() { Lanvono.UI.popupClose(); };

	window.updateParent = function(win, form, values, inputs, parentObj) {
		for (var i = 0; i < inputs.length; i++) {
			var e = win.getField(inputs[i], form);
			if (e) { win.$(e).val(values[i] == null ? "" : values[i]); }
		}
		win.fieldChanged(inputs[0], parentObj, form, "");
	};

	// Meta-object reference: "Object:rowid" value and its block (image, label, description)
	window.updateParentObj = function(win, form, divId, field, value, img, label, desc, parentObj) {
		var e = win.getField(field, form);
		if (e) win.$(e).val(value);
		var d = win.$(win.document.getElementById(divId));
		d.find("img").first().attr("src", img);
		d.find(".objlabel,.label").first().text(label);
		d.find(".objdesc,.desc").first().text(desc);
		if (!d.find(".objlabel,.label").length) d.attr("title", desc).find("span").first().text(label);
		win.fieldChanged(field, parentObj, form, "");
	};

	window.clearRef = function(form, inputs, obj) {
		for (var i = 0; i < inputs.length; i++) {
			var e = getField(inputs[i], form);
			if (e) $(e).val("");
		}
		fieldChanged(inputs[0], obj, form, "");
	};

	// Dependent list of values of an enumeration
	window.linkList = function(sel, obj, inst, field, form, extInput) {
		var e = extInput || "";
		objService(obj, inst, { action: "getlinkedlist", origin: field, code: $(sel).val(), input: field + e }, function(r) {
			var res = r ? r.result : null;
			if (!res || res == "unchanged" || !res.name) return;
			var l = $(getField(res.name + e, form));
			var v = l.val();
			l.empty();
			$.each(res.items || [], function(i, it) {
				$("<option/>").val(it.code).text(it.value).appendTo(l);
			});
			l.val(v);
		});
	};

	window.urlEncodeParam = function(v) { return encodeURIComponent(v == null ? "" : v); };

	// Typed dates to the user format (d, m and y order of the format, separators as typed)
	function pad(n, l) { n = String(n); while (n.length < l) n = "0" + n; return n; }
	window.prepareDate = function(v, format) {
		v = $.trim(v || "");
		if (!v || !format) return v;
		var p = v.split(/[^0-9]+/), order = format.replace(/[^dMy]/g, "").replace(/(.)\1+/g, "$1");
		if (p.length < 2) return v;
		var now = new Date(), d = {}, o = order.split("");
		for (var i = 0; i < o.length; i++) d[o[i]] = p[i];
		var y = d.y ? (d.y.length <= 2 ? 2000 + parseInt(d.y, 10) : d.y) : now.getFullYear();
		return format.replace(/y+/, y).replace(/M+/, pad(parseInt(d.M, 10), 2)).replace(/d+/, pad(parseInt(d.d, 10), 2));
	};
	window.prepareTime = function(v) {
		v = $.trim(v || "");
		if (!v) return v;
		var p = v.split(/[^0-9]+/);
		return pad(parseInt(p[0] || 0, 10), 2) + ":" + pad(parseInt(p[1] || 0, 10), 2) + (p.length > 2 ? ":" + pad(parseInt(p[2] || 0, 10), 2) : "");
	};
	window.prepareDateTime = function(v, format) {
		v = $.trim(v || "");
		var i = v.indexOf(" ");
		return i < 0 ? prepareDate(v, format) : prepareDate(v.substring(0, i), format) + " " + prepareTime(v.substring(i + 1));
	};

	// Bulk selection of list rows (no list of ids: all rows are selected)
	window.selectRow = function(e, obj, inst, sel) {
		objService(obj, inst, { action: "selectrow", sel: sel }, function(r) {
			var ids = r ? r.result : null;
			$("input[name='i_sel_" + inst + "']").each(function() {
				var m = /'([^']*)'\)\s*;?\s*$/.exec($(this).attr("onclick") || "");
				this.disabled = ids == null;
				this.checked = ids == null || (!!m && $.inArray(m[1], ids) >= 0);
			});
			var none = ids != null && ids.length == 0;
			$("#seln_" + inst).toggle(!none);
			$("#selp_" + inst).toggle(none);
		});
	};

	window.listClicked = function(obj, rowId) { openObj(obj, null, rowId); };

	window.openObj = function(obj, inst, rowId) {
		openInFrame(getTop().frame_work, Lanvono.UI_ROOT + "/obj/form/" + obj + "?" + (inst ? "inst=" + encodeURIComponent(inst) + "&" : "") + "row_id=" + encodeURIComponent(rowId) + "&action=update&nav=add", "QUIT_SAVE");
	};

	window.delObj = function(obj, inst, rowId, cbk) {
		objService(obj, inst, { action: "delete", row_id: rowId }, cbk);
	};

	// Page size of a list (object parameter _UILS_), then the list again
	window.setListSize = function(form, obj, inst, size) {
		objService(obj, inst, { action: "setparameter", name: "_UILS_", value: size }, function() { document.location.reload(); });
	};

	// Column filters of a list header (inputs sby__<input>) posted to the list or panel URL
	window.filterCols = function(form, url, divId) {
		var f = formElement(form);
		if (divId || !f) {
			$.post(url, $(f || document).find(":input[name*='sby__']").serialize()).done(function(h) {
				if (divId) $(document.getElementById(divId)).html(h); else document.open(), document.write(h), document.close();
			});
		} else {
			f.action = url;
			submitForm(null, form, "POST");
		}
	};

	window.toggleListFilter = function(obj, inst, btnId) {
		var tr = $("#tr_search_" + inst), show = !tr.is(":visible");
		tr.toggle(show);
		$(document.getElementById(btnId)).toggleClass("lfshow", show).toggleClass("lfhide", !show);
		objService(obj, inst, { action: "setparameter", name: "_UILF_", value: show ? "1" : "0" });
	};

	// Whole value of a long field of a list row in its expandable block
	window.displayFieldValue = function(p) {
		var d = $(document.getElementById(p.elt_id)), full = d.find(".expandable-full");
		if (full.length && !full.is(":empty")) { full.toggle(); d.find(".expandable-short").toggle(); return; }
		objService(p.obj_name, p.obj_inst, { action: "get", row_id: p.rowId }, function(r) {
			var item = r && (r.item || r.data || r), v = item ? item[p.field] : null;
			if (v == null) return;
			if (!full.length) full = $("<div class=\"expandable-full\"/>").appendTo(d);
			full.text(typeof v == "object" ? v.value || JSON.stringify(v) : v).show();
			d.find(".expandable-short").hide();
		});
	};

	// An open form pings its object before the next clean-up of unused objects or the session end (s seconds)
	window.keepAlive = function(obj, inst, s) {
		setTimeout(function() {
			objService(obj, inst, { action: "getparameter", name: "_UILS_" }, function() { keepAlive(obj, inst, s); });
		}, Math.max(s - 10, 1) * 1000);
	};

	// Dim the disabled action icons of a list or form
	Lanvono.UI.setIconOpacity = function(formId) {
		var c = document.getElementById(formId) || document;
		$(c).find("img.icon,img.button,input.button,input.buttonaction").each(function() {
			$(this).css("opacity", this.disabled || $(this).hasClass("disabled") || $(this).closest(".disabled").length ? 0.4 : "");
		});
	};

	Lanvono.UI.newWindow = function(url) { window.open(url, "_blank"); };

	// HTML fragment of a URL in a div (panels, home lists, gadgets); its scripts run
	window.openInDiv = function(id, url, confirmText) {
		function go() {
			var d = $(document.getElementById(id));
			$.get(url).done(function(h) { d.html(h); });
		}
		if (!confirmText) return go();
		if (Lanvono.UI.okCancelDialog) Lanvono.UI.okCancelDialog(confirmText, go);
		else if (confirm(confirmText)) go();
	};

	window.fillDivWithURL = function(id, url, loading) {
		var d = $(document.getElementById(id));
		if (loading) d.html(Lanvono.LOADING_IMAGE);
		$.get(url).done(function(h) { d.html(h); });
	};
})(jQuery);
