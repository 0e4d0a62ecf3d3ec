package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for crosstab API.
 */
public class CrosstabException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public CrosstabException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public CrosstabException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public CrosstabException(Throwable e) {
		// Only the cause is set. The message list and full message stay null, so getMessage(Grant)
		// returns null.
		super(e);
	}
}
