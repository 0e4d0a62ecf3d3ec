/*
 * Checks HTMLTool's static helpers against literal expected strings. They cover URLs built on the
 * servlet paths under the context root, redirect and javascript statements and how they are read
 * back, element ids, HTML escaping in generated inputs and links, JS/LESS/CSS minification, and
 * widget markup. The root /app is loaded into Globals once before the tests and cleared after
 * them, so every expected URL starts with /app. The tests read that shared state and change
 * nothing else.
 */
package com.lanvono.util.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.util.Globals;
import com.lanvono.util.Tool;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * HTML tool: URL scheme of the servlets, statements, element ids, escaping, minification
 */
public class HTMLToolTest {

	/**
	 * Runs once before any test. Every URL helper prefixes its result with the root given here, so
	 * changing /app means changing every expected URL below.
	 */
	@BeforeAll
	static void root() {
		Globals.loadGlobals("/app", true);
	}

	/**
	 * Resets the globals loaded above once all tests of the class have run.
	 */
	@AfterAll
	static void clear() {
		Globals.clear();
	}

	@Test
	void objectURLsFollowTheServletPaths() {
		// BusinessObjectServlet reads .../type/object from the path and inst, row_id from the parameters
		assertEquals("/app/ui/obj/form/Contact?inst=the_Contact&row_id=12&nav=add", HTMLTool.getFormURL("Contact", "the_Contact", "12", "nav=add"));
		// A null instance name leaves out the inst parameter, so only the extra query string
		// follows the path.
		assertEquals("/app/ui/obj/list/Contact?action=search", HTMLTool.getListURL("Contact", null, "action=search"));
		// The instance name is form-encoded: the space becomes + and the ampersand %26, so it
		// cannot split into a second parameter.
		assertEquals("/app/ui/obj/crosstab/Sale?inst=a+b%26c&crosstab=ByMonth", HTMLTool.getCrosstabURL("Sale", "a b&c", "ByMonth"));
		assertEquals("/app/ui/bpm/form/Order?step=2", HTMLTool.getProcessURL("form", "Order", "step=2"));
		assertEquals("/app/ui/bpm/start/Order", HTMLTool.getProcessStartURL("Order"));
		assertEquals("/app/error?code=NOT_GRANTED&param=x", HTMLTool.getErrorURL("NOT_GRANTED", "x"));
		// The forced password change form posts to MainPublicServlet, not under /ui where the filter shows the form again
		assertEquals("/app/chgpwd", HTMLTool.getChangePasswordURL());
	}

	@Test
	void externalObjectNameIsReadBackFromItsURLs() {
		// Round trip: the name is read back from a URL built by getExternalObjectURL, with its
		// query string after it.
		assertEquals("Monitoring", HTMLTool.getExternalObjectNameFromURL(HTMLTool.getExternalObjectURL("Monitoring", "a=1")));
		// An absolute URL with a host is still recognised by its /ext/ segment.
		assertEquals("Shop", HTMLTool.getExternalObjectNameFromURL("https://host/app" + "/ext/Shop?x=1"));
		// A form URL under /ui/obj names no external object, so the result is null.
		assertNull(HTMLTool.getExternalObjectNameFromURL(HTMLTool.getFormURL("A", null, null, null)));
	}

	@Test
	void absoluteURLs() {
		// An already absolute URL or a javascript: pseudo-URL comes back unchanged.
		assertEquals("https://x.org/a", HTMLTool.getAbsoluteURL("https://x.org/a"));
		assertEquals("javascript:foo()", HTMLTool.getAbsoluteURL("javascript:foo()"));
		// A root-relative path gets /app prefixed once, and a path that already starts with /app
		// is not prefixed again.
		assertEquals("/app/ui/home", HTMLTool.getAbsoluteURL("/ui/home"));
		assertEquals("/app/ui/home", HTMLTool.getAbsoluteURL("/app/ui/home"));
		// The flag chooses the base of a relative path: false puts it under /app/ui, true under
		// /app alone.
		assertEquals("/app/ui/ext/Foo", HTMLTool.getAbsoluteURL("ext/Foo", false));
		assertEquals("/app/ext/Foo", HTMLTool.getAbsoluteURL("ext/Foo", true));
	}

	@Test
	void statementsAndTargets() {
		// The statement is a prefixed string that the helpers below recognise and strip back to
		// the URL.
		String r = HTMLTool.redirectStatement("/app/ui/home");
		assertTrue(r.startsWith("REDIRECT:")); // servlets cut "REDIRECT:" (9 characters)
		assertTrue(HTMLTool.isRedirectStatement(r));
		assertEquals("/app/ui/home", HTMLTool.getURLFromRedirectStatement(r));
		String js = HTMLTool.javascriptStatement("alert(1)");
		assertTrue(HTMLTool.isJavascriptStatement(js));
		assertFalse(HTMLTool.isJavascriptStatement("/app/ui"));
		assertEquals("alert(1)", HTMLTool.getScriptFromJavascriptStatement(js));
		// The href and target are read from an anchor tag. A bare URL has no target attribute and
		// gets _work.
		assertEquals("/x", HTMLTool.extractHref("<a href=\"/x\" target=\"_blank\">"));
		assertEquals("_blank", HTMLTool.extractTarget("<a href=\"/x\" target=\"_blank\">"));
		assertEquals("_work", HTMLTool.extractTarget("/x"));
		// The extra parameters are joined with & because the URL already has a query. A javascript
		// statement is returned untouched.
		assertEquals("/x?a=1&object=A", HTMLTool.extractURL("/x?a=1", "object=A"));
		assertEquals(js, HTMLTool.extractURL(js, "object=A"));
		// The [EXTOBJECTURL:Foo] tag is replaced by the external object URL, here on the /ui base.
		assertEquals("/app/ui/ext/Foo", HTMLTool.prepareURLs(null, "[EXTOBJECTURL:Foo]"));
	}

	@Test
	void idsAndEscaping() {
		// An id is the form name, an underscore and the field name, or the field name alone when
		// there is no form.
		assertEquals("f_x", HTMLTool.getFormInputId("f", "x"));
		assertEquals("x", HTMLTool.getFormInputId(null, "x"));
		// Buttons, areas and divs get their own infixes (f_btn_b, f_area_a_title and f_div_c
		// below), so ids built for the same field name do not collide.
		assertNotEquals(HTMLTool.getFormInputId("f", "x"), HTMLTool.getFormButtonId("f", "x"));
		assertNotEquals(HTMLTool.getFormAreaId("f", "x"), HTMLTool.getFormDivId("f", "x"));
		// The value is HTML-escaped: the quote becomes &quot; and < becomes &lt;.
		assertEquals("<input type=\"hidden\" id=\"f_h\" name=\"h\" value=\"a&quot;&lt;b\"/>", HTMLTool.hiddenInput("f", "h", "a\"<b"));
		// The content is escaped, so a closing tag inside it cannot end the element early. The
		// real closing tag follows the escaped text.
		assertTrue(HTMLTool.textareaInput("f", "t", 10, 2, "</textarea>", 0).contains("&lt;/textarea&gt;</textarea>"));
		assertEquals("", HTMLTool.jsBlock(null));
		// The script of closeForm refers to the input and the button by their generated ids, in
		// single quotes.
		String close = HTMLTool.closeForm("f", "x", "ok");
		assertTrue(close.contains("'" + HTMLTool.getFormInputId("f", "x") + "'"));
		assertTrue(close.contains("'" + HTMLTool.getFormButtonId("f", "ok") + "'"));
		// With no form, the confirm wraps a location replace. The quote in the URL is
		// backslash-escaped for the JS string, then the whole script is HTML-escaped.
		String link = HTMLTool.link(null, null, "L", null, "/a'b", "Sure?", null, null, 0);
		// The script is HTML-escaped in the onclick attribute
		assertTrue(link.contains(Tool.toHTML("if (confirm('Sure?')) document.location.replace('/a\\'b');")));
		// A javascript: href becomes an onclick script followed by return false, so the browser
		// does not follow the href.
		assertTrue(HTMLTool.link("f", "b", "L", null, "javascript:filterCols('f')", null, null, null, 0).contains(Tool.toHTML("filterCols('f');") + " return false;")); // the list's search row
	}

	@Test
	void minification() {
		// The input has a line comment, a block comment, a blank line, a // inside a string, and a
		// regex literal with escaped slashes.
		String js = "// line\nvar a = \"http://x\"; /* block */\n\n  var r = /a\\/\\/b/g; // end\n";
		// Comments, blank lines and leading spaces go. The // inside the string and inside the
		// regex is kept.
		assertEquals("var a = \"http://x\";\nvar r = /a\\/\\/b/g;", HTMLTool.jsMinify(js));
		// The LESS variable is substituted, and the output has no inner whitespace.
		assertEquals(".a{color:red;}", HTMLTool.lessToCss("@c: red; .a { color: @c; }").trim());
		// An undefined variable yields an empty string, not an exception.
		assertEquals("", HTMLTool.lessToCss(".a { color: @undefined; }"));
		// CSS that cannot be parsed is returned as given.
		assertEquals("}{ bad", HTMLTool.cssMinify("}{ bad"));
	}

	@Test
	void buttonsIncludesPopupsAndAreas() {
		// The label and the onclick script are escaped, the given class follows "button", and the
		// tabindex is written as given.
		assertEquals("<input type=\"button\" id=\"f_btn_b\" name=\"b\" class=\"button c\" value=\"L&quot;\" onclick=\"go(&#39;x&#39;)\" tabindex=\"3\"/>",
			HTMLTool.buttonJS("f", "b", "L\"", "go('x')", "c", 3));
		// With no form, label or class, the id is btn_b, the value is empty, no class is added,
		// and a tabindex of 0 leaves the attribute out.
		assertEquals("<input type=\"submit\" id=\"btn_b\" name=\"b\" class=\"button\" value=\"\"/>", HTMLTool.submit(null, "b", null, null, null, 0));
		// Empty and null entries are skipped, and each include ends with a newline.
		assertEquals("<script type=\"text/javascript\" src=\"/a.js\" charset=\"UTF-8\"></script>\n", HTMLTool.jsIncludes(new String[] { "/a.js", "", null }, "UTF-8"));
		assertEquals("<link rel=\"stylesheet\" type=\"text/css\" href=\"/c.css\"/>\n", HTMLTool.cssIncludes(new String[] { "/c.css" }));
		assertTrue(HTMLTool.colorPopup(null, "f", "c").contains("<div id=\"f_div_c\" class=\"colorpicker\"></div>"));
		assertTrue(HTMLTool.openSimpleArea(null, "f", "a", "T", true, false, 10, 20, 5, "cls", true).contains("<div id=\"f_area_a_title\" tabindex=\"5\" class=\"areatitle ptr\""));
		// Two columns give rows of two boxes, and the tabindex counts up from 4. The third value
		// has no label, so "c" is shown. Labels are escaped, and "b" is checked.
		assertEquals("<table class=\"checkboxes\"><tr><td><input type=\"checkbox\" id=\"f_m_0\" name=\"m\" value=\"a\" tabindex=\"4\"/><label for=\"f_m_0\">A</label></td>"
			+ "<td><input type=\"checkbox\" id=\"f_m_1\" name=\"m\" value=\"b\" checked=\"checked\" tabindex=\"5\"/><label for=\"f_m_1\">B&lt;</label></td></tr>"
			+ "<tr><td><input type=\"checkbox\" id=\"f_m_2\" name=\"m\" value=\"c\" tabindex=\"6\"/><label for=\"f_m_2\">c</label></td></tr></table>",
			HTMLTool.multipleListInputAsCheckBoxes("f", "m", new String[] { "a", "b", "c" }, new String[] { "A", "B<" }, new String[] { "b" }, 2, 4));
		// The selection is also kept in one hidden input, joined with ";".
		String combo = HTMLTool.multipleComboBox(null, "f", "m", 3, new String[] { "a", "b", "c" }, null, new String[] { "a", "c" }, null, 0);
		assertTrue(combo.contains("<input type=\"hidden\" name=\"m\" value=\"a;c\"/><select multiple=\"multiple\" id=\"f_m\" size=\"3\" onchange="), combo); // one value, as the list's search row is read
		// Named, decimal and hex entities are decoded. Script and style bodies go whatever the tag
		// case or attributes. Paragraph, break, div and heading tags become the line breaks seen
		// in the expected string.
		assertEquals("a&b\n\nc AB d\nt", HTMLTool.toPlainText("<p>a&amp;b</p><script>x</script><br/>c &#65;&#x42; <STYLE a>y</style ><div>d</DIV><h2>t</h2 >"));
	}
}
