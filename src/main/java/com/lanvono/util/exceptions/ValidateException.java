package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

import java.util.List;

/**
 * Exception for object validation API.
 */
public class ValidateException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message The exception messages
	 */
	public ValidateException(String[] message) {
		// The array is stored without copying. An empty array gives empty messages and a Message
		// without errors.
		super(message);
	}
	/**
	 * Constructor
	 * @param messages The exception messages
	 */
	public ValidateException(List<String> messages) {
		// The list is copied. A null or empty list leaves the messages null.
		super(messages);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public ValidateException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public ValidateException(Throwable e) {
		super(e);
	}
}
