package com.lanvono.webapp;

import com.lanvono.util.Grant;

/**
 * User session grant for web application
 * @deprecated You should now use the {@link Grant} class
 */
@Deprecated
public class GrantWeb extends Grant {
	/** Serial UID */
	private static final long serialVersionUID = 1L;
}
