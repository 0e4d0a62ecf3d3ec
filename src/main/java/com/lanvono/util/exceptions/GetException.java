package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for record get API.
 */
public class GetException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public GetException() {
		// No message or cause, so getMessages(), getFullMessage() and getMessage(Grant) all return
		// null.
		super();
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public GetException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public GetException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public GetException(Throwable e) {
		super(e);
	}
}
