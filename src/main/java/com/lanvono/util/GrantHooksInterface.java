package com.lanvono.util;

import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.SearchItem;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Grant specific custom library to redefine hooks.
 * Override hooks to customize model.
 */
public class GrantHooksInterface {

	// Authenticate from this standard servlet request (HTTP headers, ...)
	public static String customAuth(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return null;
	}

	// Bypass auth to return custom auth information
	public static String parseAuth(Grant g, String authString) {	return authString; }

	// Pre-load grant object
	public static void preLoadGrant(Grant g) {}

	// Post-load grant object
	public static void postLoadGrant(Grant g) {}

	// Pre-load system parameters
	public static void preLoadSystemParams(Grant g) {}

	// Post-load system parameters
	public static void postLoadSystemParams(Grant g) {}

	// Pre-load user profile
	public static void preLoadProfile(Grant g) {}

	// Post-load user profile
	public static void postLoadProfile(Grant g) {}

	// Pre-load user responsibilities
	public static void preLoadResponsibilities(Grant g) {}

	// Post-load user responsibilities
	public static void postLoadResponsibilities(Grant g) {}

	// Pre-load menu
	public static void preLoadMenu(Grant g) {}

	// Post-load menu
	public static void postLoadMenu(Grant g) {}

	// Pre-load default home
	public static void preLoadHome(Grant g) {}

	// Post-load default home
	public static String postLoadHome(Grant g, String defaultHome) {	return defaultHome; }

	// Pre-load log events
	public static void preLoadLogEvents(Grant g) {}

	// Post-load log events
	public static void postLoadLogEvents(Grant g) {}

	// Custom password policy
	public static List<String> validatePassword(Grant g, String password) {
		List<String> errs = new ArrayList<>();
		if (password == null || password.length()<8 ) errs.add("ERR_PWD_SIZE");
		return errs;
	}

	// Custom data initialization
	public static void init(Grant g, Parameters p) {}

	// Custom scopes
	public static boolean changeScope(Grant g, View scope) { return true; }
	public static List<String> postLoadScope(Grant g, List<String> scope) { return scope; }

	// Bypass menu items
	public static boolean isMenuEnable(Grant g, String menuItem, String role) { return true; }

	// Custom search index
	public static String preSearchIndex(Grant g, String filter) { return filter; }
	public static List<SearchItem> postSearchIndex(Grant g, List<SearchItem> items) { return items; }

	// Pre-download document
	public static void downloadDocument(Grant g, DocumentDB doc) {}

	// On logout
	public static void logout(Grant g) { }

	protected static transient Console console = null;

	// Unit tests hook
	public static String unitTests(Grant g) {
		return null;
	}
}
