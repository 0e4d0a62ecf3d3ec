package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for meta-data structure API.
 */
public class MetaDataException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public MetaDataException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public MetaDataException(Message message) {
		// Errors precede fatals in the message list, and the Message itself is returned by
		// getFullMessage().
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public MetaDataException(Throwable e) {
		super(e);
	}
}
