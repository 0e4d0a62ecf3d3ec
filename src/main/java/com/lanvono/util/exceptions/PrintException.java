package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for print API.
 */
public class PrintException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The error message
	 */
	public PrintException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public PrintException(Message message) {
		// A Message with errors or fatals yields one list entry for each, errors first.
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public PrintException(Throwable e) {
		super(e);
	}
}
