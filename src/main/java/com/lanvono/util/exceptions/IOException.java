package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for I/O operations.
 */
public class IOException extends GenericException {
	/**
	 * Shares its simple name with java.io.IOException, so code using both must spell out one full
	 * name.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public IOException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public IOException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The previous exception
	 */
	public IOException(Throwable e) {
		super(e);
	}
}
