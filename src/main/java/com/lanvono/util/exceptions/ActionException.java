package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for action API.
 */
public class ActionException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public ActionException(String message) {
		// Empty text is listed as "Unknown error" in getMessages, while getMessage() keeps the
		// text as given.
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public ActionException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public ActionException(Throwable e) {
		super(e);
	}
}
