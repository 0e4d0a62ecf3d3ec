package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for security (grants) API.
 */
public class GrantException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public GrantException() {
		// Bare constructor. Both message fields stay null, so translating with a Grant gives null.
		super();
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public GrantException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public GrantException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public GrantException(Throwable e) {
		super(e);
	}
}
