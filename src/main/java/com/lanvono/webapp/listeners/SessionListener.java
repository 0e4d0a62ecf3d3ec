/*
 * Keeps the platform informed of HTTP sessions by registering each created session and removing
 * each destroyed one, skipping null events.
 */
package com.lanvono.webapp.listeners;

import com.lanvono.util.engine.Platform;

import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
* Http session listener
*/
@WebListener
public final class SessionListener implements HttpSessionListener {

	@Override
	public void sessionCreated(HttpSessionEvent event) {
		if(event != null) Platform.addSession(event.getSession());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		if(event != null) Platform.removeSession(event.getSession());
	}
}
