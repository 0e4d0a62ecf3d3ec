// Calculator of a numeric field: the /ui/calculator page in the form popup <form>_popup_<name>
// writes its result back with window.parent.setFieldValue and closes with closePopupDiv
var Lanvono = window.Lanvono || {};
window.Lanvono = Lanvono;
Lanvono.calculators = Lanvono.calculators || {};

Lanvono.Calculator = function(form, input, name) {
	this.form_name = form;
	this.popup_name = name;
	this.target_name = input;
	this.id = Lanvono.Calculator.count++;
	Lanvono.calculators[this.id] = this;
};

Lanvono.Calculator.count = 0;

Lanvono.Calculator.prototype.display = function() {
	var v = getFieldValue(this.target_name, this.form_name);
	var c = Lanvono.widgetPopup(this.form_name, this.popup_name, getField(this.target_name, this.form_name));
	c.empty().append($("<iframe class=\"calculator\" frameborder=\"0\"/>")
		.attr("src", Lanvono.UI_ROOT + "/calculator?id=" + this.id + "&value=" + encodeURIComponent(v || "0")));
};
