package com.lanvono.util.exceptions;

import com.lanvono.util.Message;

import java.util.List;

/**
 * Record search validation exception.
 */
public class ValidateSearchException extends GenericException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param errors The exception messages
	 */
	public ValidateSearchException(String[] errors) {
		// Keeps the caller's array itself. getMessage() joins its entries with "; ", and null
		// gives "".
		super(errors);
	}
	/**
	 * Constructor
	 * @param messageList The exception messages
	 */
	public ValidateSearchException(List<String> messageList) {
		// Entries are copied into a new array. An empty list gives null messages and a null full
		// message.
		super(messageList);
	}
	/**
	 * Constructor
	 * @param message The exception message
	 */
	public ValidateSearchException(Message message) {
		super(message);
	}
	/**
	 * Constructor
	 * @param e The underlying exception
	 */
	public ValidateSearchException(Throwable e) {
		super(e);
	}
}
