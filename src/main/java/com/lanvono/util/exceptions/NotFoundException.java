package com.lanvono.util.exceptions;

/**
 * Not found exception.
 */
public class NotFoundException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public NotFoundException(String message) {
		// No Message constructor. Text is stored as one entry, and empty text is listed as
		// "Unknown error".
		super(message);
	}
	/**
	 * Constructor
	 * @param t The underlying exception
	 */
	public NotFoundException(Throwable t) {
		super(t);
	}
}
