package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Method exception.
 */
public class MethodException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public MethodException(String message) {
		// The text is split once at the first colon when translated, the part before it being the
		// key.
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public MethodException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public MethodException(Throwable e) {
		super(e);
	}
}
