package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for record deletion API.
 */
public class DeleteException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public DeleteException(String message) {
		// The text becomes a single-entry message list and one error in a new Message.
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public DeleteException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public DeleteException(Throwable e) {
		super(e);
	}
}
