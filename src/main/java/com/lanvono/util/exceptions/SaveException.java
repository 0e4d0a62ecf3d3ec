package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for object save API.
 */
public class SaveException extends GenericException {
	/**
	 * Base of CreateException and UpdateException, so catching it covers both.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public SaveException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public SaveException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public SaveException(Throwable e) {
		super(e);
	}
}
