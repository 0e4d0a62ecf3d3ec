package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for record search API.
 */
public class SearchException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public SearchException(String message) {
		// The text is both the exception message and the single entry raised as an error.
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public SearchException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public SearchException(Throwable e) {
		super(e);
	}
}
