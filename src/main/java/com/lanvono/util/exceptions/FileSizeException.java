package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception that can be thrown for improper file size.
 */
public class FileSizeException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public FileSizeException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public FileSizeException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public FileSizeException(Throwable e) {
		// getMessage() takes the cause's toString() through Exception, but getMessages() stays
		// null.
		super(e);
	}
}
