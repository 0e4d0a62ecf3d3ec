package com.lanvono.util.tools;

/**
 * HTML builder of the server-side UI: URLs, element ids, page, form and script pieces
 */
public class HTMLTool {
}
