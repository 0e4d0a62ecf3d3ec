package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for import API.
 */
public class ImportException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public ImportException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public ImportException(Message message) {
		// The Message is kept whole. Its errors and fatals are copied into the message list in
		// that order.
		super(message);
	}
	/**
	 * Constructor
	 * @param e The previous exception
	 */
	public ImportException(Throwable e) {
		super(e);
	}
}
