// Stand-in for the visualCaptcha jQuery plugin (no registry serves it): the calls of the /register
// form on the platform's /vcaptcha server (start/<n> gives {values, imageName, imageFieldName},
// image/<i> the i-th image). A click on an image puts its value in a hidden input named
// imageFieldName; getCaptchaData() tells whether one is chosen. No audio challenge.
(function($) {
	$.fn.visualCaptcha = function(options) {
		return this.each(function() {
			var el = $(this), o = $.extend(true, { captcha: { url: "/vcaptcha", numberOfImages: 5 }, language: {} }, options), data = null;
			var captcha = {
				refresh: function() {
					$.ajax({ url: o.captcha.url + "/start/" + o.captcha.numberOfImages, dataType: "json", cache: false }).done(function(d) {
						data = d;
						el.empty().addClass("visualCaptcha");
						$('<p class="visualCaptcha-explanation"/>').html((o.language.explanation || "ANSWER").replace("ANSWER", d.imageName)).appendTo(el);
						var imgs = $('<div class="visualCaptcha-possibilities"/>').appendTo(el);
						var input = $('<input type="hidden"/>').attr("name", d.imageFieldName).appendTo(el);
						$.each(d.values, function(i, v) {
							$('<img class="visualCaptcha-img"/>').attr("src", o.captcha.url + "/image/" + i + "?r=" + Math.random()).click(function() {
								imgs.children().removeClass("visualCaptcha-selected");
								$(this).addClass("visualCaptcha-selected");
								input.val(v);
							}).appendTo(imgs);
						});
						$('<a href="javascript:" class="visualCaptcha-refresh"/>').text(o.language.refreshAlt || "Reload")
							.attr("title", o.language.refreshTitle || "").click(captcha.refresh).appendTo(el);
					});
				},
				getCaptchaData: function() {
					var v = data ? el.find("input[name='" + data.imageFieldName + "']").val() : "";
					return { valid: !!v, name: data ? data.imageFieldName : null, value: v };
				}
			};
			el.data("captcha", captcha);
			captcha.refresh();
		});
	};
})(jQuery);
