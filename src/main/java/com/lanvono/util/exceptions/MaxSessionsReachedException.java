package com.lanvono.util.exceptions;

/**
 * Exception related to reaching the maximum number of session for a given user.
 */
public class MaxSessionsReachedException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for maximum number of session for a given user reached.
	 * @param login The user login
	 * @param maxSessions The maximum sessions number
	 */
	public MaxSessionsReachedException(String login, int maxSessions) {
		// Key:value form, e.g. login "u1" and 3 give "u1:3". Translation applies to the login
		// part.
		super(login + ":" + maxSessions);
	}
}
