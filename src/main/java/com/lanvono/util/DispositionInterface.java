package com.lanvono.util;

import com.lanvono.util.tools.Parameters;

/**
 * Disposition interface class
 * Allows to handle the way an object is displayed/related to an action 
 */
public interface DispositionInterface {
	
	/** Gets the Grant instance variable */
	Grant getGrant();

	/** The Disposition will redirect to the given URL */
	String sendRedirect(String url);
	
	/**
	 * Each display method returns the page content for its context. Disposition returns null by
	 * default.
	 */
	String display(Parameters params);
	String displayHome(Parameters params);
	String displayPublic(Parameters params);
	String displayPublicHome(Parameters params);
	String displayLogout(Parameters params);
}
