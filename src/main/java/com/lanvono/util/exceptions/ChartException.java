package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for chart API.
 */
public class ChartException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public ChartException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public ChartException(Message message) {
		// A Message with no errors or fatals leaves getMessages() and getMessage(Grant) null.
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public ChartException(Throwable e) {
		super(e);
	}
}
