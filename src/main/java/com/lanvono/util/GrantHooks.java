/*
 * Overrides the custom authentication hook. It takes a login from a configured request header or,
 * if that gives none, from a configured cookie. When allowed origins are configured, it returns
 * that login only to a client whose address is listed.
 */
package com.lanvono.util;

import com.lanvono.webapp.tools.ServletTool;

import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Grant specific custom library to redefine hooks.
 * Override hooks to customize model.
 */
public class GrantHooks extends GrantHooksInterface {
	// Authenticate from this standard servlet request (HTTP headers, ...)
	public static String customAuth(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Grant sys = Grant.getSystemAdmin();
		// Settings come from the system admin grant; with AUTH_HEADER unset, login stays null and
		// the cookie is tried next.
		String authHeader = sys.getParameter("AUTH_HEADER"), login = null;
		if (authHeader != null)	login = request.getHeader(authHeader);
		if(login == null) {
			String authCookie = sys.getParameter("AUTH_COOKIE");
			if (authCookie != null)	login = ServletTool.getCookieValue(request, authCookie);
		}
		// The origin check runs only once a login exists; with AUTH_ORIGIN unset, any client
		// address may supply it.
		if (null != login) {
			String authOrigins          = sys.getParameter("AUTH_ORIGIN");
			if (null != authOrigins) {
				InetAddress origin = InetAddress.getByName(ServletTool.getRemoteAddr(request));
				String[] origins = authOrigins.split(",");
				boolean found = false;
				for (int i = 0; i < origins.length; i++) {
					InetAddress o = InetAddress.getByName(origins[i].trim());
					if (origin.equals(o)) {
						AppLog.debug(GrantHooks.class, "customAuth", "Validated auth origin " + origin + " vs allowed " + o);
						found = true;
						break;
					} else {
						AppLog.debug(GrantHooks.class, "customAuth", "Refected auth origin " + origin + " vs allowed " + o);
					}
				}
				// No match throws instead of returning the login, so an unlisted client cannot
				// authenticate this way.
				if (!found)	throw new Exception("Custom authentication header is set but " + origin.toString() + " is not an allowed origin");
			}
		}
		// Null means neither the header nor the cookie supplied a login.
		return login;
	}
}
