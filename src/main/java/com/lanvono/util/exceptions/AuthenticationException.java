package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for user authentication.
 */
public class AuthenticationException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public AuthenticationException() {
		super();
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public AuthenticationException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public AuthenticationException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public AuthenticationException(Throwable e) {
		super(e);
	}
}
