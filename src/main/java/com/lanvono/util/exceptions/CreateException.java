package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for object creation API.
 */
public class CreateException extends SaveException {
	/**
	 * Extends SaveException, so handlers catching SaveException also receive creation failures.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public CreateException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public CreateException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public CreateException(Throwable e) {
		super(e);
	}
}
