package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for object update API.
 */
public class UpdateException extends SaveException {
	/**
	 * Subclass of SaveException, so save-level handlers also receive update failures.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public UpdateException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public UpdateException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public UpdateException(Throwable e) {
		super(e);
	}
}
