package com.lanvono.util.exceptions;

/**
 * Exception related to an inactive user.
 */
public class InactiveUserException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param login The login
	 */
	public InactiveUserException(String login) {
		// The login becomes the only message entry and is translated as a key.
		super(login);
	}
}
