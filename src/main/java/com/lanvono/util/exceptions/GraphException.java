package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

/**
 * Exception for graph API.
 */
public class GraphException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception message
	 */
	public GraphException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public GraphException(Message message) {
		// The given Message becomes the full message. Its errors, then its fatals, form the
		// message list.
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public GraphException(Throwable e) {
		super(e);
	}
}
