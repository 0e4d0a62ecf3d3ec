/*
 * Configuration object whose cache clearing reloads the shared menu cache and then rebuilds the
 * current user's cached rights, so the refreshed menu takes effect in that user's session.
 */
package com.lanvono.objects.Interface;

import com.lanvono.objects.System.ConfigurationObject;
import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.tools.SystemTool;

/**
 * Map
 */
public class Map extends ConfigurationObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Partial clear cache on the main menu
	 * @param deleted delete
	 */
	@Override
	protected String partialClearCache(boolean deleted) {
		AppLog.info(getClass(), "partialClearCache", "Partial clear cache for menu", null);
		CoreCache.getInstance().loadMenu();
		// call grant init user
		Grant g = getGrant();
		String login = g.getLogin();
		SystemTool.resetCache(login, false, false);
		// Reinitialises the grant with the same login, session and endpoint once its cache has
		// been reset just above.
		g.reinit(login, g.getSessionId(), g.getEndpoint(), true, null, null);
		return null;
	}

}
